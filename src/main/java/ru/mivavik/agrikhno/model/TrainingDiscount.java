package ru.mivavik.agrikhno.model;

/**
 * A discount shown on the pay form: its percent text, description, and whether its box is red.
 */
public class TrainingDiscount {

    private String percent;
    private String description;
    private boolean red;

    public String getPercent() {
        return percent;
    }

    public String getDescription() {
        return description;
    }

    public boolean isRed() {
        return red;
    }
}
