/*
 * Holds the user's sample order as a single shared instance: delivery address, site details and a
 * map from each chosen reference to its point cost. addSelection stores a reference only when
 * validateSelection returns OK. submitOrder turns all fields into a nested request body for the
 * API. On a successful answer it deducts the total cost from the account's fidelity points, logs
 * one event per reference and empties the selections.
 */
package com.jaltenix.pocket.api;

import java.util.HashMap;
import java.util.Map;

public class Basket {

    static Basket instance;

    /**
     * Outcome of validateSelection; only OK leads addSelection to store the reference.
     */
    public enum AddResult {
        OK, NotEnoughPoints, AlreadySelected, UnknownReference
    }

    String deliveryAddress;

    String deliveryPostalCode;

    String deliveryCity;

    String siteType;

    String siteName;

    String siteCity;

    /**
     * Sent as "montant" in the site part of the order body.
     */
    int siteAmount;

    /**
     * Maps each reference to its point cost; keys are unique, so a sample appears at most once and
     * is ordered with a quantity of 1.
     */
    Map<String, Integer> selections;



    private Basket() {

        this.setSelections(new HashMap<String, Integer>());
    }



    public static Basket getInstance() {

        if (instance != null) {
            return instance;
        }
        instance = new Basket();
        return instance;
    }



    public AddResult addSelection(String distribReference, int distribCost) {

        AddResult result = validateSelection(distribReference, distribCost);
        // Any result other than OK leaves the map untouched and is only returned to the caller.
        switch (result) {
            case OK:
                selections.put(distribReference, distribCost);
                break;
        }
        return result;
    }



    public int getTotalCost() {

        // Sums the stored costs: {A=30, B=20} gives 50, and an empty map gives 0.
        int totalCost = 0;
        for (String ref : this.selections.keySet()) {
            int cost = selections.get(ref);
            totalCost += cost;
        }
        return totalCost;
    }



    public AddResult validateSelection(String distribReference, int distribCost) {

        // The checks run in this order, so a reference that is both empty and too expensive
        // reports NotEnoughPoints rather than UnknownReference.
        if (distribCost > AccountManager.getInstance().getAvailablePoints()) {
            return AddResult.NotEnoughPoints;
        } else if (distribReference == null || "".equals(distribReference)) {
            return AddResult.UnknownReference;
        } else if (selections.containsKey(distribReference)) {
            return AddResult.AlreadySelected;
        }
        return AddResult.OK;
    }



    public void setSiteAmount(int siteAmount) {

        this.siteAmount = siteAmount;
    }



    public void submitOrder(final StatusCallback callback) {

        // { livraison:{adresse,cp,ville}, chantier:{type,nom,ville,montant}, commande:{REF:{nb,cout}} }

        Map<String, Object> body = new HashMap<>();

        Map<String, String> livraison = new HashMap<>();
        livraison.put("adresse", this.getDeliveryAddress());
        livraison.put("cp", this.getDeliveryPostalCode());
        livraison.put("ville", this.getDeliveryCity());
        body.put("livraison", livraison);

        Map<String, Object> chantier = new HashMap<>();
        chantier.put("type", this.getSiteType());
        chantier.put("nom", this.getSiteName());
        chantier.put("ville", this.getSiteCity());
        chantier.put("montant", this.getSiteAmount());
        body.put("chantier", chantier);

        Map<String, Object> commande = new HashMap<>();
        // Each reference becomes an entry such as "REF": {"nb": 1, "cout": 30}.
        for (String ref : this.getSelections().keySet()) {
            Map<String, Object> selection = new HashMap<>();
            selection.put("nb", 1);
            selection.put("cout", this.getSelections().get(ref));
            commande.put(ref, selection);
        }
        body.put("commande", commande);

        ApiClient.getInstance().postOrder(body, new ApiClient.Callback() {

            @Override
            public void onResult(String body, Object deserializedBody, int statusCode) {

                // Starts as an error; only status 200 with a deserialized map whose "status" is
                // "ok" clears it.
                boolean hasError = true;
                if (statusCode == 200) {
                    Map result = (Map) deserializedBody;
                    hasError = (!result.containsKey("status") || !"ok".equals(result
                            .get("status")));
                    if (!hasError) {
                        // deduct the spent points
                        AccountManager.getInstance().setFidelityPoints(AccountManager.getInstance().getFidelityPoints() - getTotalCost());

                        // log each ordered sample, then clear the selection
                        for (String distribReference : selections.keySet()) {
                            AccountManager.getInstance().sendEvent("Produit", "\u00c9chantillon", distribReference, new Long(1));
                        }
                        selections.clear();
                    }
                }
                // The caller's callback is invoked once for every answer, with true for any status
                // other than 200.
                callback.onResult(hasError);
            }
        });
    }



    public void setDeliveryAddress(String deliveryAddress) {

        this.deliveryAddress = deliveryAddress;
    }



    public void setSelections(Map<String, Integer> selections) {

        this.selections = selections;
    }



    public void setDeliveryPostalCode(String deliveryPostalCode) {

        this.deliveryPostalCode = deliveryPostalCode;
    }



    public void setDeliveryCity(String deliveryCity) {

        this.deliveryCity = deliveryCity;
    }



    public String getDeliveryAddress() {

        return deliveryAddress;
    }



    public void setSiteType(String siteType) {

        this.siteType = siteType;
    }



    public String getDeliveryPostalCode() {

        return deliveryPostalCode;
    }



    public void setSiteName(String siteName) {

        this.siteName = siteName;
    }



    public String getDeliveryCity() {

        return deliveryCity;
    }



    public void setSiteCity(String siteCity) {

        this.siteCity = siteCity;
    }



    public String getSiteType() {

        return siteType;
    }



    public String getSiteName() {

        return siteName;
    }



    public String getSiteCity() {

        return siteCity;
    }



    public int getSiteAmount() {

        return siteAmount;
    }



    public Map<String, Integer> getSelections() {

        return selections;
    }
}
