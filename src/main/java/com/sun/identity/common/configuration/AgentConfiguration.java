package com.sun.identity.common.configuration;

import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdRepoException;

import java.util.Set;

/**
 * Reads the configuration of agent identities.
 */
public final class AgentConfiguration {

    private static final String AGENT_TYPE_ATTRIBUTE = "AgentType";

    private AgentConfiguration() {
    }

    /**
     * Returns the type of an agent, such as {@code J2EEAgent} or {@code WebAgent}.
     *
     * @param agent the agent identity.
     * @return the type, or null when it has none.
     * @throws IdRepoException when the agent can't be read.
     */
    public static String getAgentType(AMIdentity agent) throws IdRepoException {
        // This uses the attributes carried from a search when there are any, otherwise it reads
        // the entry. The attribute name is matched without regard to case.
        Set<String> types = agent.getAttribute(AGENT_TYPE_ATTRIBUTE);
        // With several values, the first in the set's order is returned.
        return types.isEmpty() ? null : types.iterator().next();
    }
}
