/*
 * Unchecked exception for configuration problems, carrying a flag read through isParameter and an
 * optional array of error messages that stays null until setErrors is called.
 */
package zenvizo.clisante;

public class ConfigurationException extends RuntimeException {

    boolean parameter;
    String[] errors;

    public ConfigurationException(String message, boolean parameter) {
        super(message);
        this.parameter = parameter;
    }

    public boolean isParameter() {
        return this.parameter;
    }

    public void setErrors(String[] err) {
        this.errors = err;
    }

    public String[] getErrors() {
        return this.errors;
    }
}
