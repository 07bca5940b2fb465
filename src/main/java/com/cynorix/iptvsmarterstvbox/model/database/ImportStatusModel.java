package com.cynorix.iptvsmarterstvbox.model.database;

// Situação de uma lista: "0" baixar, "1" carregada, "2" falhou; data dd/MM/yyyy
public class ImportStatusModel {
    private final String status;
    private final String date;

    public ImportStatusModel(String status, String date) { this.status = status; this.date = date; }

    public String getStatus() { return status; }
    public String getDate() { return date; }
}
