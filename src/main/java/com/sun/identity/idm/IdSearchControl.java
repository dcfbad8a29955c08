package com.sun.identity.idm;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * The options of an identity search.
 */
public class IdSearchControl {

    /**
     * False by default, so found identities read their entry on demand.
     */
    boolean allReturnAttributes;
    /**
     * 0 by default, which means no limit.
     */
    int maxResults;
    IdSearchOpModifier modifier = IdSearchOpModifier.AND;
    /**
     * Empty by default, so only the name pattern filters.
     */
    Map<String, Set<String>> searchAttributes = Collections.emptyMap();

    /**
     * Sets whether the identities found carry all their attributes.
     *
     * @param allReturnAttributes whether to return all attributes.
     */
    public void setAllReturnAttributes(boolean allReturnAttributes) {
        this.allReturnAttributes = allReturnAttributes;
    }

    /**
     * Sets the most identities to return; 0 for no limit.
     *
     * @param maxResults the limit.
     */
    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    /**
     * Sets the attribute values an identity must have: for every attribute, all of its values (AND) or any of them
     * (OR).
     *
     * @param modifier AND or OR.
     * @param searchAttributes each attribute with its values.
     */
    public void setSearchModifiers(IdSearchOpModifier modifier, Map<String, Set<String>> searchAttributes) {
        this.modifier = modifier;
        // The map is stored as given, so later changes to it reach the next search.
        this.searchAttributes = searchAttributes;
    }
}
