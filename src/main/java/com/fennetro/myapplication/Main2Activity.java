package com.fennetro.myapplication;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Launcher: one container for the screens and three buttons to move between football, handball
 * and the chart. The screens themselves change it through the static loadFragment2.
 */
public class Main2Activity extends AppCompatActivity {

    /**
     * Fragment manager of the activity now created, kept for the static loadFragment2.
     */
    static FragmentManager fragmentManager;

    /**
     * One request queue for the whole app, so that the screens' calls start no new worker threads.
     */
    private static RequestQueue fila;

    static RequestQueue fila(Context contexto) {
        if (fila == null) {
            fila = Volley.newRequestQueue(contexto.getApplicationContext());
        }
        return fila;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        fragmentManager = getSupportFragmentManager();
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().replace(R.id.conteudo, new futebol()).commit();
        }

        findViewById(R.id.futebol).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadFragment2(new futebol());
            }
        });
        findViewById(R.id.andebol).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadFragment2(new handball());
            }
        });
        findViewById(R.id.grafico).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadFragment2(new grafico());
            }
        });
    }

    /**
     * Shows a screen in place of the current one; the back stack keeps the one it replaces.
     */
    public static void loadFragment2(Fragment fragment) {
        fragmentManager.beginTransaction().replace(R.id.conteudo, fragment).addToBackStack(null).commit();
    }
}
