package com.cynorix.iptvsmarterstvbox.view.activity;

import android.app.Activity;
import android.os.Bundle;

import com.cynorix.iptvsmarterstvbox.view.utility.ActivationHelper;

// Tela inicial: ativação do aparelho; o painel abre quando a conta está liberada
public class SplashActivity extends Activity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ActivationHelper.checkActivation(this)) ActivationHelper.launchDashboard(this);
    }
}
