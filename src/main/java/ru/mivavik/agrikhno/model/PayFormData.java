/*
 * Read-only holder of two lists: with no setters or constructor, the class itself never assigns
 * them, so they start as null.
 */
package ru.mivavik.agrikhno.model;

import java.util.ArrayList;

public class PayFormData {

    private ArrayList<Training> trainings;
    private ArrayList<TrainingDiscount> discounts;

    public ArrayList<Training> getTrainings() {
        return trainings;
    }

    public ArrayList<TrainingDiscount> getDiscounts() {
        return discounts;
    }
}
