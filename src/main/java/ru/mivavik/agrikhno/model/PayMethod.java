/*
 * Describes one payment option: name, currency and type strings plus six TrainingCost references,
 * three plain ones and three two-step ones. It implements Serializable, so serializing an instance
 * throws NotSerializableException if a non-null cost's class is not Serializable. Every field has
 * a plain getter and setter and nothing is checked, so any field may be null.
 */
package ru.mivavik.agrikhno.model;

import java.io.Serializable;

public class PayMethod implements Serializable {

    private String name;
    private String currency;
    private String type;
    /**
     * The two-step costs are declared second level first, the reverse of the constructor's
     * parameter order.
     */
    private TrainingCost payByTwoStepSecondLevelCost;
    private TrainingCost payByTwoStepFirstLevelCost;
    private TrainingCost payByTwoStepBaseCost;

    private TrainingCost secondLevelIsDoneCost;
    private TrainingCost firstLevelIsDoneCost;
    private TrainingCost baseCost;

    /**
     * Leaves all nine fields null, for callers that fill the object through setters.
     */
    public PayMethod() {
    }

    /**
     * Parameters run base, first level, second level, then the two-step base, first and second;
     * all six are TrainingCost, so swapped arguments still compile and silently assign the wrong
     * cost.
     */
    public PayMethod(String name, String currency, String type, TrainingCost baseCost, TrainingCost firstLevelIsDoneCost, TrainingCost secondLevelIsDoneCost, TrainingCost payByTwoStepBaseCost, TrainingCost payByTwoStepFirstLevelCost, TrainingCost payByTwoStepSecondLevelCost) {
        this.name = name;
        this.currency = currency;
        this.type = type;
        this.payByTwoStepSecondLevelCost = payByTwoStepSecondLevelCost;
        this.payByTwoStepFirstLevelCost = payByTwoStepFirstLevelCost;
        this.payByTwoStepBaseCost = payByTwoStepBaseCost;
        this.secondLevelIsDoneCost = secondLevelIsDoneCost;
        this.firstLevelIsDoneCost = firstLevelIsDoneCost;
        this.baseCost = baseCost;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TrainingCost getPayByTwoStepSecondLevelCost() {
        return payByTwoStepSecondLevelCost;
    }

    public void setPayByTwoStepSecondLevelCost(TrainingCost payByTwoStepSecondLevelCost) {
        this.payByTwoStepSecondLevelCost = payByTwoStepSecondLevelCost;
    }

    public TrainingCost getPayByTwoStepFirstLevelCost() {
        return payByTwoStepFirstLevelCost;
    }

    public void setPayByTwoStepFirstLevelCost(TrainingCost payByTwoStepFirstLevelCost) {
        this.payByTwoStepFirstLevelCost = payByTwoStepFirstLevelCost;
    }

    public TrainingCost getPayByTwoStepBaseCost() {
        return payByTwoStepBaseCost;
    }

    public void setPayByTwoStepBaseCost(TrainingCost payByTwoStepBaseCost) {
        this.payByTwoStepBaseCost = payByTwoStepBaseCost;
    }

    public TrainingCost getSecondLevelIsDoneCost() {
        return secondLevelIsDoneCost;
    }

    public void setSecondLevelIsDoneCost(TrainingCost secondLevelIsDoneCost) {
        this.secondLevelIsDoneCost = secondLevelIsDoneCost;
    }

    public TrainingCost getFirstLevelIsDoneCost() {
        return firstLevelIsDoneCost;
    }

    public void setFirstLevelIsDoneCost(TrainingCost firstLevelIsDoneCost) {
        this.firstLevelIsDoneCost = firstLevelIsDoneCost;
    }

    public TrainingCost getBaseCost() {
        return baseCost;
    }

    public void setBaseCost(TrainingCost baseCost) {
        this.baseCost = baseCost;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
