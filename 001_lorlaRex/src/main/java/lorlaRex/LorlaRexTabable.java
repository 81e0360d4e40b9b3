package lorlaRex;

//Interface for views whose model should be updated on request.
public interface LorlaRexTabable {
/**
 * Implementations bring their model up to date when this is called.
 */
public void updateModel();
}
