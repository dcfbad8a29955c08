package org.braledex.openam.services.datastore;

/**
 * Names a data store that holds configuration; {@link #DEFAULT} is the configuration store itself.
 */
public final class DataStoreId {

    /** The configuration store. */
    public static final DataStoreId DEFAULT = new DataStoreId("default");

    private final String id;

    private DataStoreId(String id) {
        this.id = id;
    }

    /**
     * The id of a data store.
     *
     * @param id the data store's name.
     * @return the id.
     */
    public static DataStoreId of(String id) {
        // Gives back the shared DEFAULT instance for "default", so callers may compare the default
        // by identity; any other name gets a new instance, compared by equals.
        return DEFAULT.id.equals(id) ? DEFAULT : new DataStoreId(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataStoreId && id.equals(((DataStoreId) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
