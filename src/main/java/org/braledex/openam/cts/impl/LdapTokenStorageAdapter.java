/*
 * Translates token queries and deletions into LDAP operations over one lazily opened connection
 * shared by all callers. A TokenFilter becomes an LDAP filter plus a list of requested attributes,
 * searched one level below the container. Each result entry becomes a PartialToken holding only
 * those requested fields it actually has, converted back to Java types. A delete builds the
 * entry's DN from the token id. The first use, and any use after the connection drops, reopens it
 * and creates the container entry if absent.
 */
package org.braledex.openam.cts.impl;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Singleton;

import com.iplanet.services.ldap.LDAPConnections;
import com.sun.identity.sm.RootSuffixProvider;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.util.StaticUtils;
import org.braledex.am.cts.api.DataLayerException;
import org.braledex.am.cts.api.TokenStorageAdapter;
import org.braledex.am.cts.api.filter.TokenFilter;
import org.braledex.am.cts.api.query.PartialToken;
import org.braledex.am.cts.api.tokens.CoreTokenField;
import org.braledex.am.cts.api.tokens.TokenType;
import org.braledex.openam.sm.datalayer.api.LdapOperationFailedException;
import org.braledex.util.query.QueryFilter;

/**
 * Keeps the tokens in the directory server that the settings name: one entry per token, named by its id, under
 * {@code ou=tokens,<root suffix>} (created when missing), one attribute per {@link CoreTokenField}. Dates are kept
 * as UTC generalized time, whose text order is their time order.
 */
@Singleton
public class LdapTokenStorageAdapter implements TokenStorageAdapter {

    /**
     * Null until the first operation and replaced only inside the synchronized connection()
     * method.
     */
    private LDAPConnection connection;

    @Override
    public Collection<PartialToken> partialQuery(TokenFilter filter) throws DataLayerException {
        // One-level scope matches entries kept directly under the container, and only the
        // requested fields' attributes are fetched.
        SearchRequest request = new SearchRequest(containerDn(), SearchScope.ONE, toLdapFilter(filter.getQuery()),
                filter.getReturnFields().stream().map(CoreTokenField::getLdapAttribute).toArray(String[]::new));
        request.setSizeLimit(filter.getSizeLimit());
        List<SearchResultEntry> entries;
        try {
            entries = connection().search(request).getSearchEntries();
        } catch (LDAPSearchException e) {
            // Hitting the size limit still carries the entries found so far. With a limit of 1000
            // and 5000 matches, up to 1000 tokens come back instead of an error.
            if (e.getResultCode() != ResultCode.SIZE_LIMIT_EXCEEDED) {
                throw new LdapOperationFailedException("Token query failed", e);
            }
            entries = e.getSearchEntries();
        } catch (LDAPException e) {
            throw new LdapOperationFailedException("Token query failed", e);
        }
        List<PartialToken> tokens = new ArrayList<>();
        for (SearchResultEntry entry : entries) {
            Map<CoreTokenField, Object> fields = new EnumMap<>(CoreTokenField.class);
            for (CoreTokenField field : filter.getReturnFields()) {
                String value = entry.getAttributeValue(field.getLdapAttribute());
                // A missing attribute is left out of the map rather than stored as null.
                if (value != null) {
                    fields.put(field, fromLdapValue(field, value));
                }
            }
            tokens.add(new PartialToken(fields));
        }
        return tokens;
    }

    @Override
    public void delete(String tokenId) throws DataLayerException {
        try {
            // Building an RDN object rather than concatenating the raw id lets the SDK escape
            // characters such as commas in the id.
            connection().delete(new RDN(CoreTokenField.TOKEN_ID.getLdapAttribute(), tokenId) + "," + containerDn());
        } catch (LDAPException e) {
            throw new LdapOperationFailedException("Failed to delete token " + tokenId, e);
        }
    }

    /**
     * The open connection, opened again (and the token container made sure of) when there is none.
     */
    private synchronized LDAPConnection connection() throws LDAPException {
        // Synchronized so concurrent callers share one open connection; a disconnected one is
        // replaced, not reused.
        if (connection == null || !connection.isConnected()) {
            LDAPConnection opened = LDAPConnections.open();
            try {
                // getEntry gives null for a missing entry, so the container is added only when
                // each new connection finds it absent.
                if (opened.getEntry(containerDn()) == null) {
                    opened.add(containerDn(), new Attribute("objectClass", "top", "organizationalUnit"),
                            new Attribute("ou", "tokens"));
                }
            } catch (LDAPException e) {
                // Closing and rethrowing leaves the field unchanged, so the next call starts over.
                opened.close();
                throw e;
            }
            connection = opened;
        }
        return connection;
    }

    private static String containerDn() {
        return "ou=tokens," + RootSuffixProvider.getLdapRootSuffix();
    }

    /**
     * An equality with null becomes the absence of the attribute.
     */
    private static Filter toLdapFilter(QueryFilter<CoreTokenField> filter) {
        return switch (filter.getOperator()) {
            case AND -> Filter.createANDFilter(filter.getSubFilters().stream()
                    .map(LdapTokenStorageAdapter::toLdapFilter).collect(Collectors.toList()));
            // LDAP holds no null value, so matching null means the attribute is absent, expressed
            // as NOT(present).
            case EQUAL_TO -> filter.getValue() == null
                    ? Filter.createNOTFilter(Filter.createPresenceFilter(filter.getField().getLdapAttribute()))
                    : Filter.createEqualityFilter(filter.getField().getLdapAttribute(), toLdapValue(filter.getValue()));
            case LESS_THAN_OR_EQUAL_TO ->
                    Filter.createLessOrEqualFilter(filter.getField().getLdapAttribute(), toLdapValue(filter.getValue()));
        };
    }

    private static String toLdapValue(Object value) {
        // TOKEN_TYPE is read back with TokenType.valueOf, so a stored type must be the text of a
        // constant's name.
        return value instanceof Calendar
                ? StaticUtils.encodeGeneralizedTime(((Calendar) value).getTime()) : value.toString();
    }

    private static Object fromLdapValue(CoreTokenField field, String value) throws DataLayerException {
        switch (field) {
            case TOKEN_TYPE:
                // An unknown name throws the unchecked IllegalArgumentException from valueOf,
                // which is not wrapped as DataLayerException.
                return TokenType.valueOf(value);
            case EXPIRY_DATE:
            case TTL_DATE:
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(StaticUtils.decodeGeneralizedTime(value));
                    return calendar;
                } catch (ParseException e) {
                    // One bad date fails the whole query rather than skipping that entry.
                    throw new DataLayerException("Bad date in token field " + field + ": " + value, e);
                }
            default:
                return value;
        }
    }
}
