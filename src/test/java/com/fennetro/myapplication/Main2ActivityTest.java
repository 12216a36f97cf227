/*
 * Runs the app under Robolectric against a ServidorReservas started fresh on port 80 for every
 * test, so seat and customer state never carries from one test into the next. Each test builds
 * Main2Activity through abrir, clicks views with clicar, and then checks the fragment in
 * R.id.conteudo, the "essl" preferences, the latest dialog or the server's own answers. Server
 * answers arrive on other threads, so grelha, esperarDialogo, esperarVisivel and the chart test
 * poll through passo, which idles the main looper and fails once prazo's 10-second deadline
 * passes. Some tests set the server's state first by calling its URLs through pedir.
 */
package com.fennetro.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.ServidorReservas;

/**
 * The app's jobs, each started from Main2Activity against the server stand-in of stubs/server.
 */
@RunWith(RobolectricTestRunner.class)
public class Main2ActivityTest {

    /**
     * Expected to be a confirmed customer in the file ServidorReservas reads when it is built:
     * compraComoCliente logs in with them and expects the purchase message, and the registration
     * test expects erro2 because this email is already known.
     */
    private static final String CLIENTE = "ana.silva@exemplo.pt", PASSWORD = "segredo123";
    /**
     * Built anew in iniciar, so seats bought or reserved in one test are free again in the next;
     * all 1260 seats start LIVRE.
     */
    private ServidorReservas servidor;
    private Main2Activity atividade;

    @Before
    public void iniciar() throws Exception {
        servidor = new ServidorReservas();
        // Port 80 because the app's URLs and pedir's URLs name no port.
        servidor.iniciar(80);
    }

    @After
    public void parar() {
        // servidorEmBaixoMostraErrodb stops the server itself and clears this field, so the check
        // keeps parar from stopping it a second time.
        if (servidor != null) {
            servidor.parar();
        }
    }

    // --- the jobs ---

    @Test
    public void inicioAbreFutebolEMudaDeEcra() {
        abrir();
        // With no saved state, onCreate puts a futebol fragment in R.id.conteudo, so the first
        // screen is football before any click.
        assertTrue(ecra() instanceof futebol);
        clicar(atividade.findViewById(R.id.andebol));
        assertTrue(ecra() instanceof handball);
        clicar(atividade.findViewById(R.id.grafico));
        assertTrue(ecra() instanceof grafico);
    }

    @Test
    public void futebolEscolheLugaresEGuarda() throws Exception {
        abrir();
        LinearLayout grelha = grelha();
        int lugares = 0;
        for (int i = 0; i < grelha.getChildCount(); i++) {
            lugares += ((LinearLayout) grelha.getChildAt(i)).getChildCount();
        }
        // The 35 rows that grelha waits for hold all 630 football seats, the first half of the
        // 1260 the server keeps.
        assertEquals(630, lugares);
        clicar(lugar(grelha, 0, 0));
        clicar(lugar(grelha, 1, 0));
        clicar(lugar(grelha, 2, 0));
        // A second click on the third seat is expected to drop it, so the count below is 2, not 3,
        // and the price is 60€ for the two.
        clicar(lugar(grelha, 2, 0));
        View ecra = ecra().getView();
        assertEquals("Lugares: 2", ((TextView) ecra.findViewById(R.id.numero)).getText().toString());
        assertEquals("Preço: 60€", ((TextView) ecra.findViewById(R.id.preco)).getText().toString());

        clicar(ecra.findViewById(R.id.button2));
        // Rows 0 and 1 of column 0 give ids 596 and 597, so consecutive rows of the first column
        // hold consecutive ids; the list is saved as JSON, with the count beside it.
        assertEquals("[{\"id\":596},{\"id\":597}]", preferencias().getString("quadrados", null));
        assertEquals(2, preferencias().getInt("numero", 0));
        esperarDialogo(R.id.sim);
    }

    @Test
    public void andebolGuardaLugarMais1005() throws Exception {
        abrir();
        clicar(atividade.findViewById(R.id.andebol));
        clicar(lugar(grelha(), 0, 0));
        clicar(ecra().getView().findViewById(R.id.button2));
        // Same grid place as football's 596, plus 1005: 596 + 1005 = 1601, inside the handball
        // range 1006 to 1635 that the server serves.
        assertEquals("[{\"id\":1601}]", preferencias().getString("quadrados", null));
    }

    @Test
    public void graficoMostraTotaisDoServidor() throws Exception {
        // Sets the server's state before the app opens: seats 1 and 2 bought, seat 1006 reserved
        // for a new pending customer, which leaves 1257 of the 1260 seats free.
        pedir("http://app.example/comprar?json=" + URLEncoder.encode("[{\"id\":1},{\"id\":2}]", "UTF-8"));
        pedir("http://app.example/registara?email=novo%40exemplo.pt&name=Novo&json=" + URLEncoder.encode("[{\"id\":1006}]", "UTF-8"));
        abrir();
        clicar(atividade.findViewById(R.id.grafico));
        grafico ecra = (grafico) ecra();
        // Empty loop: passo runs the looper until the chart's progress dialog closes, which the
        // test takes to mean the totals have arrived.
        for (long fim = prazo(); ecra.progressDialog.isShowing(); passo(fim)) {
        }
        // Expected order: the free count first (1257), then 1 and 2, the counts of reserved and
        // bought seats set above; a delta of 0 works because these whole counts are exact as
        // floats.
        assertEquals(1257f, ecra.yValues.get(0).getValue(), 0f);
        assertEquals(1f, ecra.yValues.get(1).getValue(), 0f);
        assertEquals(2f, ecra.yValues.get(2).getValue(), 0f);
    }

    @Test
    public void compraComoCliente() throws Exception {
        // Picks seat (0,0), id 596, and continues; sim is expected to lead to a form with the same
        // field ids as login.
        escolherLugarEContinuar(R.id.sim);
        View ecra = ecra().getView();
        ((TextView) ecra.findViewById(R.id.editText2)).setText(CLIENTE);
        ((TextView) ecra.findViewById(R.id.editText)).setText(PASSWORD);
        clicar(ecra.findViewById(R.id.button));
        Dialog dialogo = esperarDialogo(R.id.textView2);
        // compra is the message the test expects once the server has accepted the login and the
        // purchase.
        assertEquals(atividade.getString(R.string.compra), ((TextView) dialogo.findViewById(R.id.textView2)).getText().toString());

        clicar(dialogo.findViewById(R.id.sair));
        // assertSame checks identity: after sair the football grid is rebuilt, and seat 596 must
        // show the very Drawable held in drawable4, the one the test ties to a bought seat.
        assertSame(((futebol) ecra()).drawable4, lugar(grelha(), 0, 0).getBackground());
    }

    @Test
    public void registoReservaLugares() throws Exception {
        // registar is expected to lead to a form whose editText2 and editText take an email and a
        // name; the server then reserves seat 596 and adds a pending customer.
        escolherLugarEContinuar(R.id.registar);
        View ecra = ecra().getView();
        ((TextView) ecra.findViewById(R.id.editText2)).setText("novo@exemplo.pt");
        ((TextView) ecra.findViewById(R.id.editText)).setText("Novo Cliente");
        clicar(ecra.findViewById(R.id.button));
        clicar(esperarDialogo(R.id.textView2).findViewById(R.id.sair));
        // drawable3 is the background expected for a reserved seat, against drawable4 for a bought
        // one in compraComoCliente.
        assertSame(((futebol) ecra()).drawable3, lugar(grelha(), 0, 0).getBackground());
    }

    // --- the branches the jobs rest on ---

    @Test
    public void continuarSemLugaresAvisa() throws Exception {
        abrir();
        // Waits for the grid only so that continuing with no seat picked is tested on a loaded
        // screen, not on one still waiting for the server.
        grelha();
        clicar(ecra().getView().findViewById(R.id.button2));
        Dialog dialogo = esperarDialogo(R.id.voltar);
        // The warning dialog has voltar but no sim, which tells it apart from the choice dialog
        // shown once seats are picked.
        assertNull(dialogo.findViewById(R.id.sim));
        clicar(dialogo.findViewById(R.id.voltar));
        assertFalse(dialogo.isShowing());
    }

    @Test
    public void loginVerificaCamposPorOrdem() {
        // abrirComLugar saves one seat, id 5, so the total shown below is the unit price times 1.
        View ecra = abrirComLugar(new login());
        TextView erro = ecra.findViewById(R.id.textView6);
        TextView email = ecra.findViewById(R.id.editText2), password = ecra.findViewById(R.id.editText);
        // The error is read right after the click, with no polling, so these first checks are
        // expected to need no server answer.
        clicar(ecra.findViewById(R.id.button));
        assertEquals(atividade.getString(R.string.vazio), erro.getText().toString());

        // The checks come in order: empty fields first, then an email without @, then the
        // password, where 7 characters are refused while PASSWORD's 10 pass.
        email.setText("ana.silva");
        password.setText(PASSWORD);
        clicar(ecra.findViewById(R.id.button));
        assertEquals(atividade.getString(R.string.erroe), erro.getText().toString());

        email.setText(CLIENTE);
        password.setText("curta12");
        clicar(ecra.findViewById(R.id.button));
        assertEquals(atividade.getString(R.string.errol), erro.getText().toString());

        email.setText(CLIENTE);
        password.setText(PASSWORD);
        TextView precoUnitario = ecra.findViewById(R.id.editText5);
        // 29 is expected to fail with precom, while registoRecusaPrecoEmailRegistadoELugarOcupado
        // gets past the price check with 30.
        precoUnitario.setText("29");
        assertEquals("29€", ((TextView) ecra.findViewById(R.id.editText4)).getText().toString());
        clicar(ecra.findViewById(R.id.button));
        assertEquals(atividade.getString(R.string.precom), erro.getText().toString());
        // An empty unit price shows 0€ as the total, not an error.
        precoUnitario.setText("");
        assertEquals("0€", ((TextView) ecra.findViewById(R.id.editText4)).getText().toString());
    }

    @Test
    public void loginRecusaPasswordErradaEContaPendente() throws Exception {
        // Registers a pending customer with an empty seat list: mudar finds no id in [], changes
        // nothing and returns true, so registara adds the customer with pendente set.
        pedir("http://app.example/registara?email=pendente%40exemplo.pt&name=Pendente&json=%5B%5D");
        View ecra = abrirComLugar(new login());
        TextView erro = ecra.findViewById(R.id.textView6);
        ((TextView) ecra.findViewById(R.id.editText2)).setText(CLIENTE);
        ((TextView) ecra.findViewById(R.id.editText)).setText("errada123");
        clicar(ecra.findViewById(R.id.button));
        // This login reaches the server, so the error only shows once its answer is handled:
        // entrar gives [{"v":0}] for a wrong password, and the test expects errol.
        esperarVisivel(erro);
        assertEquals(atividade.getString(R.string.errol), erro.getText().toString());

        ((TextView) ecra.findViewById(R.id.editText2)).setText("pendente@exemplo.pt");
        ((TextView) ecra.findViewById(R.id.editText)).setText(PASSWORD);
        clicar(ecra.findViewById(R.id.button));
        Dialog dialogo = esperarDialogo(R.id.textView2);
        // For a pending customer entrar gives [{"v":2}], and the test expects the comprap message
        // in a dialog rather than on the error line.
        assertEquals(atividade.getString(R.string.comprap), ((TextView) dialogo.findViewById(R.id.textView2)).getText().toString());
    }

    @Test
    public void registoRecusaPrecoEmailRegistadoELugarOcupado() throws Exception {
        View ecra = abrirComLugar(new registar());
        TextView erro = ecra.findViewById(R.id.textView6);
        TextView precoUnitario = ecra.findViewById(R.id.editText5);
        ((TextView) ecra.findViewById(R.id.editText2)).setText(CLIENTE);
        ((TextView) ecra.findViewById(R.id.editText)).setText("Ana");
        precoUnitario.setText("");
        clicar(ecra.findViewById(R.id.button));
        // An empty price is refused before any server call, as the totals check below confirms.
        assertEquals(atividade.getString(R.string.precom), erro.getText().toString());

        precoUnitario.setText("30");
        clicar(ecra.findViewById(R.id.button));
        esperarVisivel(erro);
        // CLIENTE is already a customer, so the test expects erro2 once the server's answer is
        // handled.
        assertEquals(atividade.getString(R.string.erro2), erro.getText().toString());
        // Nothing was reserved: no registara call was made.
        assertEquals("[{\"estado\":1,\"total\":1260}]", pedir("http://reservas.example/connect/getGrafico.php"));

        // The saved seat is bought meanwhile: the server refuses the reservation.
        pedir("http://app.example/comprar?json=" + URLEncoder.encode("[{\"id\":5}]", "UTF-8"));
        ((TextView) ecra.findViewById(R.id.editText2)).setText("novo@exemplo.pt");
        // The new email passes the customer check, so registara is sent; mudar finds seat 5 no
        // longer LIVRE, the server answers 409, and the test expects the wifi dialog for that
        // refusal.
        clicar(ecra.findViewById(R.id.button));
        esperarDialogo(R.id.wifi);
    }

    @Test
    public void servidorEmBaixoMostraErrodb() throws Exception {
        // Stopped before abrir, so the football screen's first seat request finds no server; the
        // test expects the wifi dialog, and expects sair to finish the activity.
        servidor.parar();
        servidor = null;
        abrir();
        Dialog dialogo = esperarDialogo(R.id.wifi);
        clicar(dialogo.findViewById(R.id.sair));
        assertTrue(atividade.isFinishing());
    }

    // --- helpers ---

    private void abrir() {
        // setup takes the activity through create, start and resume, so onCreate has set the
        // static fragmentManager that loadFragment2 needs.
        atividade = Robolectric.buildActivity(Main2Activity.class).setup().get();
    }

    /**
     * Opens a screen through loadFragment2, with one seat saved as futebol saves it.
     */
    private View abrirComLugar(Fragment fragment) {
        abrir();
        // Written before loadFragment2 so that the new fragment finds one saved seat, id 5, in the
        // same form futebol saves.
        preferencias().edit().putString("quadrados", "[{\"id\":5}]").putInt("numero", 1).commit();
        Main2Activity.loadFragment2(fragment);
        // A fragment transaction's commit runs later on the main looper; idling runs it, so
        // getView returns the built view.
        shadowOf(Looper.getMainLooper()).idle();
        return fragment.getView();
    }

    /**
     * Picks the first seat of the football grid, continues and takes the dialog's choice.
     */
    private void escolherLugarEContinuar(int escolha) throws Exception {
        abrir();
        clicar(lugar(grelha(), 0, 0));
        clicar(ecra().getView().findViewById(R.id.button2));
        // The same id both picks the dialog to wait for and names the view clicked in it: sim for
        // a customer, registar for a new one.
        clicar(esperarDialogo(escolha).findViewById(escolha));
    }

    private Fragment ecra() {
        // Read afresh on each call, since clicks and loadFragment2 replace the fragment in
        // R.id.conteudo.
        return atividade.getSupportFragmentManager().findFragmentById(R.id.conteudo);
    }

    private SharedPreferences preferencias() {
        // Mode 0 is MODE_PRIVATE; "essl" is the file the tests expect the app to save picked seats
        // in.
        return atividade.getSharedPreferences("essl", 0);
    }

    private static void clicar(View vista) {
        // Idling after the click runs what the click posted, such as fragment transactions and
        // dialogs, before the caller's next check.
        vista.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The grid of the screen shown, once the server's answer has built it.
     */
    private LinearLayout grelha() throws InterruptedException {
        // The return is the only exit, since passo fails the test after 10 s; the view is looked
        // up on every pass because the fragment can be replaced while waiting.
        for (long fim = prazo(); ; passo(fim)) {
            LinearLayout grelha = ecra().getView().findViewById(R.id.linear);
            // 35 rows is the full grid the tests expect for both football and handball; until the
            // server's seats are handled there are fewer.
            if (grelha.getChildCount() == 35) {
                return grelha;
            }
        }
    }

    private static void esperarVisivel(View vista) throws InterruptedException {
        for (long fim = prazo(); vista.getVisibility() != View.VISIBLE; passo(fim)) {
        }
    }

    private static Button lugar(LinearLayout grelha, int linha, int coluna) {
        // Each row is a LinearLayout of seat Buttons: linha picks the row and coluna the seat in
        // it.
        return (Button) ((LinearLayout) grelha.getChildAt(linha)).getChildAt(coluna);
    }

    /**
     * The dialog shown last, once it is showing and holds the view id.
     */
    private static Dialog esperarDialogo(int id) throws InterruptedException {
        for (long fim = prazo(); ; passo(fim)) {
            // The latest dialog may be an older or a different one, so the loop also needs it to
            // be showing and to hold the id before returning it.
            Dialog dialogo = ShadowDialog.getLatestDialog();
            if (dialogo != null && dialogo.isShowing() && dialogo.findViewById(id) != null) {
                return dialogo;
            }
        }
    }

    private static long prazo() {
        // Each wait gets its own 10 s, counted from the moment it starts.
        return System.currentTimeMillis() + 10000;
    }

    /**
     * Runs what the main looper holds (Volley and Ion answer there), then waits a little.
     */
    private static void passo(long fim) throws InterruptedException {
        // Idling comes before the deadline check, so an answer that arrived during the last sleep
        // is still handled; fail throws AssertionError, which ends both the loop and the test, and
        // the 20 ms sleep lets the network threads progress.
        shadowOf(Looper.getMainLooper()).idle();
        if (System.currentTimeMillis() > fim) {
            fail("no answer within 10 s");
        }
        Thread.sleep(20);
    }

    /**
     * A call to the server stand-in, as the app makes it.
     */
    private static String pedir(String url) throws Exception {
        // openStream throws IOException when the server answers 404 or 409, so a refused set-up
        // call fails the test; the stream is closed either way.
        try (InputStream resposta = new URL(url).openStream()) {
            return new String(resposta.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
