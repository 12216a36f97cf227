/*
 * Fetches counts of items per state from the server and draws them as a three-slice donut chart.
 * onCreateView shows a blocking progress dialog and calls getDadosDB. Its Volley response maps
 * each returned row onto one of three fixed slices in yValues, then calls grafico to style and
 * render the chart. Any parse or network failure dismisses the progress dialog and shows a dialog
 * that cannot be cancelled, whose buttons finish the activity.
 */
package com.fennetro.myapplication;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class grafico extends Fragment {

    final String host1="http://reservas.example/connect/";
    private PieChart pieChart;
    /**
     * After a successful response it holds exactly three entries, in the order livres, reservados,
     * comprados, which grafico reads as slice order.
     */
    ArrayList<PieEntry> yValues = new ArrayList<>();
    ProgressDialog progressDialog;
    private AlertDialog alerta;

    /**
     * Cannot be cancelled; each action finishes this activity and those below it in the task, and
     * two of them then open network settings screens.
     */
    private void alert() {

        View layout = getLayoutInflater().inflate(R.layout.errodb,null);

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
            public void onClick(View v) {ActivityCompat.finishAffinity(getActivity());
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(layout);
        builder.setCancelable(false);
        alerta = builder.create();
        alerta.show();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_grafico, container, false);
        // Not cancellable; dismissed only after the chart is drawn or on an error path.
        progressDialog=new ProgressDialog(getContext());
        progressDialog.setMessage("Loading");
        progressDialog.setCancelable(false);
        progressDialog.show();


         pieChart= view.findViewById(R.id.chart1);
            // Asynchronous; the chart stays empty until the response arrives.
            getDadosDB();

        return view;
    }




    public void grafico(){

       // Slices show the raw totals, not percentages.
       pieChart.setUsePercentValues(false);
        pieChart.getDescription().setEnabled(false);
        // Extra padding around the chart, in left, top, right, bottom order.
        pieChart.setExtraOffsets(5,10,5,5);


        // A fully transparent colour hides the slice labels, so only the values show.
        pieChart.setEntryLabelColor(Color.TRANSPARENT);


        pieChart.setDragDecelerationEnabled(false);
        // The hole is transparent and the semi-transparent ring is removed, so the layout
        // background shows through the centre.
        pieChart.setDrawHoleEnabled(true);
        pieChart.setHoleColor(Color.TRANSPARENT);
        pieChart.setTransparentCircleRadius(0f);


        PieDataSet pieDataSet = new PieDataSet(yValues, "");
        pieDataSet.setValueTextColor(Color.BLACK);
        pieDataSet.setSliceSpace(3f);
        pieDataSet.setSelectionShift(5f);
        // Colours are applied to entries in order: the first to livres, the second to reservados,
        // the third to comprados.
        pieDataSet.setColors ( Color.parseColor("#99A05D"),  Color.parseColor("#0562EF"),  Color.parseColor("#F36017"));




        PieData pieData = new PieData(pieDataSet);
        pieData.setValueTextSize(15f);
        pieData.setValueTextColor(Color.BLACK);

        pieChart.setData(pieData);
        // Forces a redraw with the new data.
        pieChart.invalidate();

    }


    public void getDadosDB() {
        //Pedir os dados a base de dados
        StringRequest sr = new StringRequest(Request.Method.POST, host1 + "getGrafico.php", new com.android.volley.Response.Listener<String>(){
            @Override

            public void onResponse(String response) {

                try {

                    JSONArray jsonArray = new JSONArray(response);
                    JSONObject jsonObjectTeste = jsonArray.getJSONObject(0);


                    if (jsonObjectTeste.has("ver")) {
                        alert();
                        progressDialog.dismiss();

                    }else {

                        // Cleared first so a repeated response replaces the entries instead of
                        // adding to them. The three zero entries make any state missing from the
                        // response show as 0.
                        yValues.clear();

                        yValues.add(new PieEntry(0,getString(R.string.livres)));
                        yValues.add(new PieEntry(0,getString(R.string.reservados)));
                        yValues.add(new PieEntry(0,getString(R.string.comprados)));


                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject j = jsonArray.getJSONObject(i);


                            // Code 1 fills slot 0 and code 3 fills slot 1. Any other code,
                            // including 2, fills slot 2, and a later row for the same slot
                            // overwrites the earlier one. Rows 1→400, 3→30 and 2→200 give slices
                            // of 400, 30 and 200.
                            if(j.getString("estado").equals("1")){
                                yValues.set(0,new PieEntry(j.getInt("total"),getString(R.string.livres)));
                            }else if(j.getString("estado").equals("3")) {
                                yValues.set(1,new PieEntry(j.getInt("total"),getString(R.string.reservados)));
                            }else{
                                yValues.set(2,new PieEntry(j.getInt("total"),getString(R.string.comprados)));
                            }

                        }

                        // The chart is drawn before the loading dialog is removed.
                        grafico();
                        progressDialog.dismiss();
                    }

                } catch (JSONException j) {
                    // Covers a non-array reply, an empty array and missing fields alike.
                    alert();
                    progressDialog.dismiss();

                }

            }
        },new com.android.volley.Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                alert();
            }
        });
        // The request starts once it is added to the queue obtained from Main2Activity.
        RequestQueue rq = Main2Activity.fila(getContext());
        rq.add(sr);
    }
}
