package app.core.common.helper.speedtest;

import android.content.Context;

import com.cynorix.iptvsmarterstvbox.model.database.ImportStatusModel;
import com.cynorix.iptvsmarterstvbox.model.database.LiveStreamDBHandler;
import com.cynorix.iptvsmarterstvbox.view.utility.StreamUrlHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Data de hoje e o guia (EPG) baixado sozinho.
 */
public class SpeedTest {

    public static final String ARQUIVO_EPG = "epg.xml";
    /** True enquanto o guia baixa; AutoListas espera por ele. */
    public static volatile boolean ocupado = false;

    /** Hoje como dd/MM/yyyy. */
    public static String dataHoje() {
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date());
    }

    /**
     * Com o guia ligado ("automation_epg") e ainda nao carregado hoje,
     * baixa o xmltv.php da conta, salva nos arquivos do app e grava a
     * situacao "epg".
     */
    public static void atualizarEpg(Context act) {
        final Context contexto = act.getApplicationContext();
        if (ocupado || !"checked".equals(contexto.getSharedPreferences("automation_epg", Context.MODE_PRIVATE).getString("automation_epg", ""))) return;
        final LiveStreamDBHandler banco = new LiveStreamDBHandler(contexto);
        ImportStatusModel modelo = banco.getImportStatus("epg");
        if (modelo != null && "1".equals(modelo.getStatus()) && dataHoje().equals(modelo.getDate())) return;
        ocupado = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] guia = StreamUrlHelper.fetch(StreamUrlHelper.accountUrl(contexto, StreamUrlHelper.XMLTV));
                    try (FileOutputStream saida = new FileOutputStream(new File(contexto.getFilesDir(), ARQUIVO_EPG))) {
                        saida.write(guia);
                    }
                    banco.r3("epg", "1");
                } catch (Exception e) {
                    banco.r3("epg", "2");
                } finally {
                    ocupado = false;
                }
            }
        }, "epg").start();
    }
}
