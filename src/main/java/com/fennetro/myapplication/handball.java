/*
 * Shows a grid of 630 buttons built from server data and lets the user pick the buttons marked as
 * free, then passes the picks on to login or registration. onCreateView shows a blocking progress
 * dialog and calls getDadosDB. Its Volley response fills estado with one state per button, then
 * calls fazerbotoes to build the grid; failures show the alert dialog instead. Each selection is
 * recorded as the button number plus 1005. button2 writes the selection to shared preferences
 * before opening the account-choice dialog.
 */
package com.fennetro.myapplication;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class handball extends Fragment {

    /**
     * Counts down from 630 while fazerbotoes builds the grid; each button is stored in the array
     * at the value this field held when it was created.
     */
    int valor = 0;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    Button button2;
    TextView numero, preco;
    /**
     * Offset ids of the currently selected buttons as strings, in click order; a second click
     * removes the id, so none is added twice.
     */
    List<String> lista;
    /**
     * One state code per button in response order: entry k belongs to button k+1. A code of 1
     * makes the button selectable; 2 and any other value give two fixed looks.
     */
    List<Integer> estado;
    /**
     * drawable1 marks a free button and drawable2 a selected one; the click handler compares the
     * background reference with drawable1 to tell them apart.
     */
    Drawable drawable1, drawable2, drawable3, drawable4;
    LinearLayout l_layout;
    ProgressDialog progressDialog;
    /**
     * Base address of the server scripts; getDadosDB appends the script name.
     */
    final String host1 = "http://reservas.example/connect/";
    /**
     * Holds the dialog most recently built by alert, selecionar or conta; each dismiss handler
     * closes whatever this field holds at click time.
     */
    private AlertDialog alerta;

    /**
     * Cannot be cancelled, so the user must choose; each action finishes this activity and those
     * below it in the task, and the first two then open the Wi-Fi picker or the data roaming
     * settings.
     */
    private void alert() {

        View layout = getLayoutInflater().inflate(R.layout.errodb, null);

        View wifi = layout.findViewById(R.id.wifi);
        wifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityCompat.finishAffinity(getActivity());
                startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
            }
        });


        View dados = layout.findViewById(R.id.dados);
        dados.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Settings.ACTION_DATA_ROAMING_SETTINGS);
                ActivityCompat.finishAffinity(getActivity());
                startActivity(intent);
            }
        });

        View sair = layout.findViewById(R.id.sair);
        sair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityCompat.finishAffinity(getActivity());
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(layout);
        builder.setCancelable(false);
        alerta = builder.create();
        alerta.show();

    }


    /**
     * Shown when button2 is pressed with nothing selected; it can be cancelled, and its back
     * button only dismisses it.
     */
    private void selecionar() {

        View layout1 = getLayoutInflater().inflate(R.layout.semselecionar, null);

        View voltar1 = layout1.findViewById(R.id.voltar);
        voltar1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alerta.dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(layout1);
        alerta = builder.create();
        alerta.show();
    }

    /**
     * Shown after the selection is saved; either account choice dismisses the dialog before
     * swapping the fragment through Main2Activity, while voltar only closes it.
     */
    private void conta() {

        View layout = getLayoutInflater().inflate(R.layout.escolha, null);

        View sim = layout.findViewById(R.id.sim);
        sim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                alerta.dismiss();
                Main2Activity.loadFragment2(new login());

            }
        });


        View registar = layout.findViewById(R.id.registar);
        registar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                alerta.dismiss();
                Main2Activity.loadFragment2(new registar());
            }
        });

        View voltar = layout.findViewById(R.id.voltar);
        voltar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alerta.dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(layout);
        alerta = builder.create();
        alerta.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_handball, container, false);
        // The same preferences file receives the selection later; the editor is kept so the
        // button2 handler can reuse it.
        pref = getContext().getSharedPreferences("essl", Context.MODE_PRIVATE);
        editor = pref.edit();

        estado = new ArrayList<Integer>();

        button2 = view.findViewById(R.id.button2);
        l_layout = view.findViewById(R.id.linear);


        numero = view.findViewById(R.id.numero);
        // Both labels start at zero and change only through clicks on free buttons.
        numero.setText(getString(R.string.numero) + "0");
        preco = view.findViewById(R.id.preco);
        preco.setText(getString(R.string.preco) + "0€");
        drawable2 = getActivity().getDrawable(R.drawable.button2);
        drawable1 = getActivity().getDrawable(R.drawable.button);
        drawable3 = getActivity().getDrawable(R.drawable.button1);
        drawable4 = getActivity().getDrawable(R.drawable.button4);

        lista = new ArrayList<String>();

        // Stays up, not cancellable, until fazerbotoes finishes or an error path dismisses it.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Loading");
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Returns at once; the grid is built later from the response callback.
        getDadosDB();


        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int numero = lista.size();

                if (numero > 0) {

                    String listaSeparada = "";
                    for (int i = 0; i < numero; i++) {
                        // Offset ids are written as bare numbers, so lista ["1006","1010"] gives
                        // {"id":1006},{"id":1010}, and the substring below drops the trailing
                        // comma.
                        listaSeparada += "{\"id\":" + lista.get(i) + "},";

                    }
                    listaSeparada = listaSeparada.substring(0, listaSeparada.length() - 1);


                    // Stored as JSON array text with the count under numero; commit writes
                    // synchronously, so both are saved before conta opens.
                    editor.putString("quadrados", "[" + listaSeparada + "]");
                    editor.putInt("numero", numero);
                    editor.commit();

                    conta();

                } else {

                    selecionar();
                }


            }
        });


        return view;
    }

    public void fazerbotoes() {
        l_layout.setGravity(Gravity.CENTER);
        valor = 630;
        // Sized 631 so buttons 1 to 630 use their own number as index; index 0 stays empty.
        Button[] button = new Button[631];
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;
        // 29 dp converted to pixels, so at density 3.0 each square button is 87 px.
        int n = (int) (29 * density);
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(n, n);

        // 35 rows of 18 buttons, numbered from 630 down to 1
        LinearLayout[] linea = new LinearLayout[35];
        for (int i = 0; i < 35; i++) {
            linea[i] = new LinearLayout(getContext());
            linea[i].setOrientation(LinearLayout.HORIZONTAL);
            l_layout.addView(linea[i]);
        }
        // Fills column by column: for each j the inner loop adds one button to every row, from row
        // 34 up to row 0. With j=0, row 34 gets 630 and row 0 gets 596; with j=1, row 34 gets 595.
        for (int j = 0; j < 18; j++) {

            for (int i = 34; i >= 0; i--) {
                button[valor] = new Button(getContext());
                button[valor].setText("");
                button[valor].setLayoutParams(l);


                // estado must hold at least 630 entries, or get throws; button valor reads entry
                // valor-1.
                if (estado.get(valor - 1) == 1) {

                    button[valor].setBackground(drawable1);

                    // Captures the current number for the listener, since valor keeps changing
                    // after this iteration.
                    final int p = valor;

                    button[valor].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Ids are offset by 1005, so button 1 records "1006" and button 630
                            // records "1635"; removal matches against the same offset string.
                            String valor = String.valueOf(p + 1005);
                            // Any background other than drawable1 means selected, so this branch
                            // deselects, resetting the background only when the id is found.
                            if (button[p].getBackground() != drawable1) {
                                for (int k = 0; k < lista.size(); k++) {

                                    String item = lista.get(k);
                                    if (item.equals(valor)) {

                                        lista.remove(k);
                                        button[p].setBackground(drawable1);
                                        break;
                                    }
                                }
                            } else {

                                button[p].setBackground(drawable2);
                                lista.add(valor);
                            }

                            numero.setText(getString(R.string.numero) + lista.size());
                            // Each selected button counts 30, so four selected show 120€.
                            preco.setText(getString(R.string.preco) + (lista.size() * 30) + "€");


                        }
                    });
                } else if (estado.get(valor - 1) == 2) {
                    button[valor].setBackground(drawable4);
                } else {
                    button[valor].setBackground(drawable3);

                }

                linea[i].addView(button[valor]);
                valor = valor - 1;
            }


        }
        // Runs after all 630 buttons are added, so the loading dialog covers the whole build.
        l_layout.setBackground(getActivity().getDrawable(R.drawable.andebol_2));
        progressDialog.dismiss();
    }

    public void getDadosDB() {
        //Pedir os dados a base de dados
        StringRequest sr = new StringRequest(Request.Method.POST, host1 + "getHandball.php", new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONArray jsonArray = new JSONArray(response);
                    // An empty array makes getJSONObject(0) throw, which reaches the catch and
                    // shows the error dialog.
                    JSONObject jsonObjectTeste = jsonArray.getJSONObject(0);

                    // A ver key on the first object is handled as an error reply, not as data.
                    if (jsonObjectTeste.has("ver")) {
                        alert();
                        progressDialog.dismiss();
                    } else {


                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jo = jsonArray.getJSONObject(i);

                            // A missing or non-integer estado throws here, so fazerbotoes runs
                            // only when every element parsed.
                            estado.add(jo.getInt("estado"));
                        }


                        fazerbotoes();

                    }
                } catch (JSONException j) {
                    // Also catches a reply that is not a JSON array at all.
                    alert();
                    progressDialog.dismiss();


                }

            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failure; the loading dialog is removed before the error dialog
                // appears.
                progressDialog.dismiss();
                alert();
            }
        });
        // The request starts once it is added to the queue obtained from Main2Activity.
        RequestQueue rq = Main2Activity.fila(getContext());
        rq.add(sr);
    }
}
