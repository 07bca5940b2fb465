package com.cynorix.iptvsmarterstvbox.view.utility;

import android.content.Context;
import android.content.res.Configuration;

import app.speedtest.AppSettings;

/** Diz se o app roda numa TV ou num celular, pelo modo de interface do aparelho. */
public class TipoAparelho {

    public static String atual(Context ctx) {
        int modo = ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
        return modo == Configuration.UI_MODE_TYPE_TELEVISION ? AppSettings.deviceTypeTv : AppSettings.deviceTypeMobile;
    }
}
