package ru.mivavik.agrikhno.model;

import java.util.List;

/**
 * A training of the pay form, from Remote Config's pay_data: its name, type ("tm" trainings are
 * mentoring add-ons and never listed), type id and pay methods.
 */
public class Training {

    private String name;
    private String type;
    private int typeId;
    private boolean additionalProduct;
    private List<PayMethod> payMethods;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public int getTypeId() {
        return typeId;
    }

    public boolean isAdditionalProduct() {
        return additionalProduct;
    }

    public List<PayMethod> getPayMethods() {
        return payMethods;
    }

    public void setPayMethods(List<PayMethod> payMethods) {
        this.payMethods = payMethods;
    }
}
