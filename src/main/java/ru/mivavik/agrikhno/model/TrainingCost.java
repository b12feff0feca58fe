package ru.mivavik.agrikhno.model;

import java.io.Serializable;

/**
 * One price of a pay method: the amount sent with the form, the tax text and the description
 * shown beside it.
 */
public class TrainingCost implements Serializable {

    private int cost;
    private String tax;
    private String description;

    public int getCost() {
        return cost;
    }

    public String getTax() {
        return tax;
    }

    public String getDescription() {
        return description;
    }
}
