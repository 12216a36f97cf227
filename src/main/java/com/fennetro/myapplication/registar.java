/*
 * Runs the screen that registers a new buyer and records their purchase in the same step: it
 * shares the count, unit price and total handling of the login screen, but asks for a name instead
 * of a password. Submitting first calls getDadosDB() to ask whether the email is already known,
 * and only a "ver" value of 1 goes on to registar(), which sends the registration with the
 * purchase details. Both use Ion with asynchronous callbacks. Each outcome closes the progress
 * dialog and either shows an inline error or opens the success or failure dialog, which is kept in
 * alerta.
 */
package com.fennetro.myapplication;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class registar extends Fragment {
    TextView erro;
    EditText user, name, preco, precou, sele;
    String user1, name1;
    Button e;
    private AlertDialog alerta;
    ProgressDialog progressDialog;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    /**
     * sele1 is the stored item count, precou1 the unit price (default 30), and preco1 their
     * product; registar() sends all three.
     */
    int sele1=0,preco1=0,precou1=30;
    final String host="http://app.example/";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_registar, container, false);
        erro=view.findViewById(R.id.textView6);
        user=view.findViewById(R.id.editText2);
        name=view.findViewById(R.id.editText);
        preco=view.findViewById(R.id.editText4);
        precou=view.findViewById(R.id.editText5);
        sele=view.findViewById(R.id.editText3);
        e=view.findViewById(R.id.button);
        erro.setVisibility(View.GONE);
        pref=getContext().getSharedPreferences("essl",Context.MODE_PRIVATE);
        editor=pref.edit();
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Loading");
        progressDialog.setCancelable(false);

        // A missing count (0) pops this fragment off the back stack, but the view is still built
        // and returned.
        sele1=pref.getInt("numero",0);
        if (sele1==0) {
            getFragmentManager().popBackStack();
        }
        precou.setText(""+precou1);
        sele.setText(""+sele1);
        // Example: 3 items at 30 gives 90, displayed as "90€".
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
                    // Unparseable or empty input sets the price to 0, which blocks submission
                    // through the 30 minimum below.
                    precou1=Integer.parseInt(precou.getText().toString());
                } catch (NumberFormatException ex) {
                    precou1=0;
                }
                preco1=precou1*sele1;
                preco.setText(preco1+"€");
            }
        });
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
                name1=name.getText().toString();
                // The checks run in order (both filled, valid email, price at least 30); no length
                // rule applies to the name.
                if (!user1.equals("")&&!name1.equals("")) {
                    if (!Patterns.EMAIL_ADDRESS.matcher(user1).matches()) {
                        erro.setVisibility(View.VISIBLE);
                        erro.setText(R.string.erroe);
                    } else if (precou1<30){
                        erro.setVisibility(View.VISIBLE);
                        erro.setText(R.string.precom);
                    } else {
                        erro.setVisibility(View.GONE);
                        progressDialog.show();
                        // The progress dialog is not cancelable and stays up until a callback in
                        // getDadosDB() or registar() closes it.
                        getDadosDB(user1);
                    }
                } else {
                    erro.setVisibility(View.VISIBLE);
                    erro.setText(R.string.vazio);
                }
            }
        });
        return view;
    }
    //registar verificacao de comprador
    public void getDadosDB(String email){
        String url = host+"r_c_j_ESSL/connect/getIdUser.php?";
        url+="email="+Uri.encode(email);
        Ion.with(getContext()).load(url).asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                // Both a failed request and a missing body show the failure dialog.
                if (e != null || result == null || result.getResult() == null) {
                    alert();
                    progressDialog.dismiss();
                    return;
                }
                try {
                    JSONObject data;
                    JSONArray reader = new JSONArray(result.getResult());
                    data = reader.getJSONObject(0);
                    // An "id" in the reply means the email already belongs to a buyer, so the
                    // duplicate-account message is shown.
                    if (data.has("id")) {
                        erro.setVisibility(View.VISIBLE);
                        erro.setText(R.string.erro2);
                        progressDialog.dismiss();
                    } else {
                        // Otherwise "ver" decides: -1 is treated as a server failure, 1 allows the
                        // registration, and any other value shows the duplicate-account message.
                        if (data.getInt("ver") == -1) {
                            alert();
                            progressDialog.dismiss();
                        } else if (data.getInt("ver") == 1){
                            // The progress dialog is left open here; registar()'s callback closes
                            // it.
                            registar();
                        } else {
                            erro.setVisibility(View.VISIBLE);
                            erro.setText(R.string.erro2);
                            progressDialog.dismiss();
                        }
                    }
                } catch (JSONException ex) {
                    // Also covers an empty array or a reply with neither "id" nor "ver".
                    alert();
                    progressDialog.dismiss();
                }
            }
        });
    }
    //add registo
    public void registar(){
        // The "quadrados" preference string is sent unchanged as the json parameter, as in the
        // login screen's purchase.
        String json=pref.getString("quadrados",null);
        String url = host+"registara?email="+Uri.encode(user1)+"&name="+Uri.encode(name1)+"&numero="+sele1+"&preco="+preco1+"&precounitario="+precou1+"&json="+Uri.encode(json);
        Ion.with(getContext()).load(url).asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                // An HTTP status of 400 or above counts as a failure along with exceptions; any
                // other reply is a success and its body is ignored.
                if (e != null || result.getHeaders().code() >= 400) {
                    alert();
                    progressDialog.dismiss();
                    return;
                }
                registosuc();
                progressDialog.dismiss();
            }
        });
    }
    //mensagem registado
    private void registosuc() {
        // The layout's own text is used unchanged; "sair" goes to the futebol fragment and "email"
        // closes the activities before opening a mail app.
        LayoutInflater inflater= getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.registado,null );
        dialogLayout.findViewById(R.id.sair).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Main2Activity.loadFragment2(new futebol());
                alerta.dismiss();
            }
        });
        dialogLayout.findViewById(R.id.email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
    //mensagem nao responde a base de dados
    private void alert() {
        // Failure dialog: Wi-Fi and data buttons close the app's activities and then open the
        // matching settings screen, and "sair" only closes them.
        LayoutInflater inflater= getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.errodb,null );
        dialogLayout.findViewById(R.id.wifi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.finishAffinity(getActivity());
                startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
            }
        });
        dialogLayout.findViewById(R.id.dados).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mIntent = new Intent();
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
        // Not cancelable, so it stays up until one of its buttons is pressed.
        builder.setCancelable(false);
        // Kept in alerta, the same field used by registosuc(), so each new dialog replaces the
        // previous one.
        alerta = builder.create();
        alerta.show();
    }
}
