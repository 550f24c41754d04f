package valrorel.eft.interfaces;

/**
 * Interface for a Delegated Display Callback to cancel a delegation.
 */
public interface DelegatedDisplayCallback {
    /**
     * Aborts delegated device session.
     */
    public void abort();
}
