package com.cynorix.iptvsmarterstvbox.view.utility;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Os textos do app sao escritos em portugues; em aparelhos com
 * outro idioma, t() devolve a traducao em ingles.
 */
public class Traducao {

    private static final Map<String, String> INGLES = new HashMap<>();

    static {
        INGLES.put("Verificando assinatura...", "Verifying subscription...");
        INGLES.put("PERÍODO DE TESTE FINALIZADO", "TRIAL PERIOD ENDED");
        INGLES.put("ASSINATURA EXPIRADA", "SUBSCRIPTION EXPIRED");
        INGLES.put("Ativação do Dispositivo", "Device Activation");
        INGLES.put("Esperamos que tenha gostado da nossa programação!\nPara assinar o seu plano e continuar assistindo sem interrupções, entre em contato e informe o código abaixo.",
                "We hope you enjoyed our programming!\nTo subscribe to a plan and keep watching without interruption, contact us with the code below.");
        INGLES.put("Sua assinatura chegou ao fim.\nPara renovar seu plano e liberar o acesso completo, entre em contato e informe o código abaixo.",
                "Your subscription has ended.\nTo renew your plan and unlock full access, contact us with the code below.");
        INGLES.put("CÓDIGO DO SEU APARELHO", "YOUR DEVICE CODE");
        INGLES.put("Após assinar o plano, clique no botão para verificar.", "After subscribing to a plan, press the button to check.");
        INGLES.put("Após renovar o plano, clique no botão para verificar.", "After renewing the plan, press the button to check.");
        INGLES.put("Aguardando ativação do revendedor...", "Waiting for activation by the reseller...");
        INGLES.put("Verificar Pagamento", "Check Payment");
        INGLES.put("Verificar Renovação", "Check Renewal");
        INGLES.put("Verificar Ativação", "Check Activation");
        INGLES.put("Consultando servidor...", "Checking the server...");
        INGLES.put("Acesso ativado com sucesso! Carregando...", "Access activated! Loading...");
        INGLES.put("Pagamento ainda não confirmado. Envie o comprovante pelo WhatsApp.", "Payment not confirmed yet. Send the receipt on WhatsApp.");
        INGLES.put("Renovação ainda não confirmada. Fale com o atendimento.", "Renewal not confirmed yet. Contact support.");
        INGLES.put("Aparelho ainda não ativado no painel.", "Device not activated on the panel yet.");
        INGLES.put("Acesso ainda não liberado no painel.", "Access not granted on the panel yet.");
        INGLES.put("Sair", "Exit");
        INGLES.put("ASSINAR PLANO", "SUBSCRIBE");
        INGLES.put("RENOVAR PLANO", "RENEW PLAN");
        INGLES.put("SUPORTE & ATIVAÇÃO", "SUPPORT & ACTIVATION");
        INGLES.put("Aponte a câmera para abrir o WhatsApp diretamente:", "Point the camera here to open WhatsApp:");
        INGLES.put("Usuário: ", "User: ");
        INGLES.put("Vence em: ", "Expires: ");
        INGLES.put("Canais: ", "Channels: ");
        INGLES.put("Filmes: ", "Movies: ");
        INGLES.put("Séries: ", "Series: ");
        INGLES.put("Falha ao baixar a lista.", "The list could not be downloaded.");
    }

    /** True quando o idioma do aparelho e portugues. */
    public static boolean pt() {
        return "pt".equals(Locale.getDefault().getLanguage());
    }

    /** O texto em portugues como esta, ou a sua traducao; um texto sem traducao volta igual. */
    public static String t(String texto) {
        if (pt()) return texto;
        String ingles = INGLES.get(texto);
        return ingles != null ? ingles : texto;
    }
}
