package store;

/**
 * What ServiceFactory hands out for kinds 4 and above; no part of the plug-in asks for one.
 */
public final class Store {
}
