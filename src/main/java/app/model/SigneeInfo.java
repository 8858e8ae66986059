/*
 * A plain mutable holder with two unrelated groups of fields: a signee's name, email and verified
 * flag, and a label, number and default flag. Every accessor just reads or writes its own field.
 */
package app.model;

public class SigneeInfo {

    private String name;

    private String email;

    /**
     * False until setVerified is called; the class performs no verification itself.
     */
    private boolean verified;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }


    // as a meeting's dial-in entry: its label, number, and whether it is the default one
    private String label;
    private String number;
    /**
     * Named isDefault because default is a reserved word in Java; it is false until setDefault is
     * called.
     */
    private boolean isDefault;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }
}
