/*
 * Runs the purchase screen for a buyer who already has an account: it reads a stored item count,
 * lets the user set a unit price, keeps the total in step, and checks email, password and price
 * before sending anything. On submit, login() asks the server whether the credentials match, and
 * only when the reply carries a buyer record does comprar() send the purchase. Every network path
 * ends by closing the progress dialog and showing one of three modal dialogs: alert() for
 * failures, compra() for a completed purchase, or comprap() for the server's status 2. The alerta
 * field holds whichever dialog is open so its buttons can dismiss it.
 */
package com.fennetro.myapplication;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class login extends Fragment {
    TextView erro;
    EditText user, pass, preco, precou, sele;
    String user1, pass1;
    Button e;
    private AlertDialog alerta;
    ProgressDialog progressDialog;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    /**
     * sele1 is the item count read from preferences, precou1 the unit price (30 until the user
     * edits it), and preco1 their product. The listeners and both requests read these fields
     * rather than the text boxes.
     */
    int sele1=0,preco1=0,precou1=30;
    /**
     * Base address that every request URL in this fragment is appended to.
     */
    final String host="http://app.example/";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view= inflater.inflate(R.layout.fragment_login, container, false);
        // The "essl" preferences supply both the item count ("numero") and the JSON sent with a
        // purchase ("quadrados").
        pref=getContext().getSharedPreferences("essl",Context.MODE_PRIVATE);
        editor=pref.edit();
        erro=view.findViewById(R.id.textView6);
        user=view.findViewById(R.id.editText2);
        pass=view.findViewById(R.id.editText);
        preco=view.findViewById(R.id.editText4);
        precou=view.findViewById(R.id.editText5);
        sele=view.findViewById(R.id.editText3);
        e=view.findViewById(R.id.button);
        erro.setVisibility(View.GONE);
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Loading");
        progressDialog.setCancelable(false);

        // With no stored count (default 0) the fragment is popped off the back stack; the rest of
        // onCreateView still runs on the view being returned.
        sele1=pref.getInt("numero",0);
        if (sele1==0) {
            getFragmentManager().popBackStack();
        }
        precou.setText(""+precou1);
        sele.setText(""+sele1);
        // Example: a stored count of 4 at the default price 30 gives 120, shown as "120€".
        preco1=sele1*precou1;
        preco.setText(preco1+"€");
        precou.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Empty or non-numeric text, for example while the field is cleared, falls
                    // back to 0, so the total shows "0€" and submitting hits the minimum-price
                    // error.
                    precou1=Integer.parseInt(precou.getText().toString());
                } catch (NumberFormatException ex) {
                    precou1=0;
                }
                // Recomputed on every edit so that preco1, which comprar() sends, always matches
                // the displayed price.
                preco1=precou1*sele1;
                preco.setText(preco1+"€");
            }
        });
        float dp = 30f;
        // Converts 30 dp to pixels for the icon size; at density 2.0 this is 60 px.
        int newsize = Math.round(dp * getResources().getDisplayMetrics().density);
        Drawable d1 = getResources().getDrawable(R.drawable.account);
        d1.setBounds( 0, 0, newsize, newsize);
        // setCompoundDrawables draws at the bounds set above rather than the drawable's own size,
        // so the setBounds calls must come first.
        user.setCompoundDrawables( d1, null, null, null );

        Drawable d2 = getResources().getDrawable(R.drawable.key);
        d2.setBounds( 0, 0, newsize, newsize);
        pass.setCompoundDrawables( d2, null, null, null );

        view.findViewById(R.id.voltar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Main2Activity.loadFragment2(new futebol());
            }
        });
        e.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                user1=user.getText().toString();
                pass1=pass.getText().toString();
                // Checks run in order (both fields filled, email format, password length, minimum
                // price), and only the first failure is shown; the request starts only when all of
                // them pass.
                if (!user1.equals("")&&!pass1.equals("")) {
                    if (!Patterns.EMAIL_ADDRESS.matcher(user1).matches()) {
                        erro.setVisibility(View.VISIBLE);
                        erro.setText(R.string.erroe);
                    } else if (pass1.length()<=7){
                        user.setText("");
                        pass.setText("");
                        erro.setVisibility(View.VISIBLE);
                        erro.setText(R.string.errol);
                    } else if (precou1<30){
                        erro.setVisibility(View.VISIBLE);
                        erro.setText(R.string.precom);
                    } else {
                        erro.setVisibility(View.GONE);
                        // The progress dialog is not cancelable; the callbacks in login() and
                        // comprar() are what close it.
                        progressDialog.show();
                        login();
                    }
                } else {
                    erro.setVisibility(View.VISIBLE);
                    erro.setText(R.string.vazio);
                }
            }
        });
        return view;
    }
    //comprador existe verificacao
    public void login(){
        // Both values are percent-encoded with Uri.encode so that characters such as '@' or '&'
        // cannot break the query string.
        String url = host+"logina?email="+Uri.encode(user1)+"&password="+Uri.encode(pass1);
        StringRequest postRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        JSONArray reader;
                        JSONObject data;
                        try {
                            reader = new JSONArray(response);
                            // Only the first element of the returned array is read.
                            data=reader.getJSONObject(0);
                            // A "v" key marks a status reply instead of a buyer record.
                            if (data.has("v")) {
                                // Status 0 means the credentials were rejected: the fields are
                                // cleared and the same message is shown as for a short password.
                                if (data.getInt("v")==0){
                                    erro.setVisibility(View.VISIBLE);
                                    progressDialog.dismiss();
                                    user.setText("");
                                    pass.setText("");
                                    erro.setText(R.string.errol);
                                } else if (data.getInt("v")==2) {
                                    progressDialog.dismiss();
                                    comprap();
                                }
                            } else {
                                // No status key means the object is the buyer record, and its "id"
                                // and "name" are passed on so the purchase can be recorded. The
                                // progress dialog stays open until comprar() gets its reply.
                                comprar(""+data.getInt("id"),data.getString("name"));
                            }
                        } catch (JSONException e) {
                            progressDialog.dismiss();
                            alert();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        alert();
                    }
                }
        );
        // The request is queued through Main2Activity.fila, which needs this fragment's context,
        // so login() must run while the fragment is attached.
        Main2Activity.fila(getContext()).add(postRequest);
    }
    //inserir compra
    public void comprar(String id,String name) {
        // The "quadrados" preference string is passed through unchanged as the json parameter.
        String json=pref.getString("quadrados",null);
        // The count and both prices are sent as plain integers; only the text values are
        // percent-encoded.
        String url = host+"comprar?email="+Uri.encode(user1)+"&id="+Uri.encode(id)+"&name="+Uri.encode(name)+"&numero="+sele1+"&preco="+preco1+"&precounitario="+precou1+"&json="+Uri.encode(json);
        System.err.println(url);
        StringRequest postRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        // Any successful reply counts as a completed purchase; the response body
                        // is not read.
                        progressDialog.dismiss();
                        compra();
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        alert();
                    }
                }
        );
        Main2Activity.fila(getContext()).add(postRequest);
    }
    //mensagem se a base de dados nao responder
    private void alert() {
        // Shown for every network or parse failure on this screen. Each button closes the app's
        // activities and may open a settings screen.
        LayoutInflater inflater= getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.errodb,null );
        dialogLayout.findViewById(R.id.wifi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finishAffinity closes this task's activities before the Wi-Fi picker is started
                // from the fragment.
                ActivityCompat.finishAffinity(getActivity());
                startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
            }
        });
        dialogLayout.findViewById(R.id.dados).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mIntent = new Intent();
                // The data-roaming settings intent is started in a new task.
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mIntent.setAction(Settings.ACTION_DATA_ROAMING_SETTINGS);
                ActivityCompat.finishAffinity(getActivity());
                startActivity(mIntent);
            }
        });
        dialogLayout.findViewById(R.id.sair).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.finishAffinity(getActivity());
            }
        });
        AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
        builder.setView(dialogLayout);
        // Because the dialog cannot be cancelled, the user must pick one of the three buttons.
        builder.setCancelable(false);
        // Storing the dialog in alerta lets button handlers dismiss it; each of the three dialog
        // builders overwrites it.
        alerta = builder.create();
        alerta.show();
    }
    //mensagem compra efetuada
    private void compra() {
        // Reuses the registration layout with purchase text, and relabels its exit button "Menu".
        LayoutInflater inflater= getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.registado,null );
        ((TextView)dialogLayout.findViewById(R.id.textView2)).setText(R.string.compra);
        Button s=dialogLayout.findViewById(R.id.sair);
        s.setText("Menu");
        s.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Loads the futebol fragment and then closes the dialog.
                Main2Activity.loadFragment2(new futebol());
                alerta.dismiss();
            }
        });
        dialogLayout.findViewById(R.id.email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the activities and opens an app for the mailto: URI with no address.
                ActivityCompat.finishAffinity(getActivity());
                Intent emailIntent = new Intent(Intent.ACTION_VIEW);
                emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
                startActivity(emailIntent);
            }
        });
        AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
        builder.setView(dialogLayout);
        builder.setCancelable(false);
        alerta = builder.create();
        alerta.show();
    }
    //mensagem para a resposta v==2 do servidor
    private void comprap() {
        // Shown for status 2 with the same layout, but its button only closes the dialog and
        // leaves the form in place.
        LayoutInflater inflater= getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.registado,null );
        ((TextView)dialogLayout.findViewById(R.id.textView2)).setText(R.string.comprap);
        Button s=dialogLayout.findViewById(R.id.sair);
        s.setText(getString(R.string.voltar));
        s.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Because only the dialog is dismissed, the user can edit the fields and submit
                // again.
                alerta.dismiss();
            }
        });
        dialogLayout.findViewById(R.id.email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.finishAffinity(getActivity());
                Intent emailIntent = new Intent(Intent.ACTION_VIEW);
                emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
                startActivity(emailIntent);
            }
        });
        AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
        builder.setView(dialogLayout);
        builder.setCancelable(false);
        alerta = builder.create();
        alerta.show();
    }
}
