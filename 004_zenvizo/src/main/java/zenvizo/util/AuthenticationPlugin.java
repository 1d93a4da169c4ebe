package zenvizo.util;

/**
 * Pluggable user check; the caller adapter is given first through setCaller.
 */
public interface AuthenticationPlugin
{
    /**
     * @param obj, the adapter to the caller
     */
    public void setCaller(Object obj);
    
    /**
     * true if user authenticate
     * @param userName
     * @param credential
     * @param checkPassword : if false check amongs its userbase for existence of userName and return
     *        true and don't change anything
     */
    public boolean authenticate(String userName, String credential, boolean checkPassword);
}
