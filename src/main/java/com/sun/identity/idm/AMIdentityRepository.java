package com.sun.identity.idm;

import com.iplanet.services.ldap.LDAPConnections;
import com.iplanet.sso.SSOToken;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The identities of one realm, kept in the directory under {@code ou=<type>,<realm DN>}.
 */
public class AMIdentityRepository {

    private final String realmDn;

    /**
     * Constructs the repository of a realm.
     *
     * @param token the token to act with.
     * @param realm the realm, as a path such as {@code /a/b} or as a DN.
     */
    public AMIdentityRepository(SSOToken token, String realm) {
        this.realmDn = AMIdentity.realmDn(realm);
    }

    /**
     * Searches the identities of a type whose name matches a pattern ({@code *} for any characters) and that have,
     * for every attribute of the control's search modifiers, all its values (AND) or any of them (OR).
     *
     * @param type the type.
     * @param pattern the name pattern.
     * @param control the search options.
     * @return the identities found.
     * @throws IdRepoException when the directory can't be searched.
     */
    public IdSearchResults searchIdentities(IdType type, String pattern, IdSearchControl control)
            throws IdRepoException {
        Set<AMIdentity> identities = new LinkedHashSet<>();
        String base = "ou=" + type.getName() + "," + realmDn;
        try (LDAPConnection connection = LDAPConnections.open()) {
            // ONE scope finds only direct children of ou=<type>. "1.1" asks for no attributes, so
            // those identities read their entry on demand; an empty array asks for all.
            SearchRequest request = new SearchRequest(base, SearchScope.ONE, filter(pattern, control),
                    control.allReturnAttributes ? new String[0] : new String[] {"1.1"});
            // 0 means no limit.
            request.setSizeLimit(control.maxResults);
            for (SearchResultEntry entry : connection.search(request).getSearchEntries()) {
                // The name is the first value of the entry's RDN.
                identities.add(new AMIdentity(entry.getDN(), entry.getRDN().getAttributeValues()[0], type, realmDn,
                        control.allReturnAttributes ? AMIdentity.attributesOf(entry) : null));
            }
        } catch (LDAPSearchException e) {
            // A missing ou=<type> container is not an error; the search simply finds nothing.
            if (e.getResultCode() != ResultCode.NO_SUCH_OBJECT) {
                throw new IdRepoException("Unable to search identities under " + base, e);
            }
        } catch (LDAPException e) {
            throw new IdRepoException("Unable to search identities under " + base, e);
        }
        return new IdSearchResults(identities);
    }

    private static Filter filter(String pattern, IdSearchControl control) throws LDAPException {
        StringBuilder name = new StringBuilder("(id=");
        // The split keeps trailing empty parts. "a*b*" gives a, b and "" and so "(id=a*b*)". "*"
        // gives "(id=*)", and "alice" gives "(id=alice)". Each part is escaped, so parentheses and
        // backslashes in names match literally.
        for (String part : pattern.split("\\*", -1)) {
            name.append(Filter.encodeValue(part)).append('*');
        }
        // This drops the '*' appended after the last part.
        name.setLength(name.length() - 1);
        List<Filter> attributes = new ArrayList<>();
        for (Map.Entry<String, Set<String>> attribute : control.searchAttributes.entrySet()) {
            List<Filter> values = new ArrayList<>();
            for (String value : attribute.getValue()) {
                values.add(Filter.createEqualityFilter(attribute.getKey(), value));
            }
            // An attribute with no values gives an empty AND, which matches every entry, or an
            // empty OR, which matches none.
            attributes.add(control.modifier == IdSearchOpModifier.AND
                    ? Filter.createANDFilter(values) : Filter.createORFilter(values));
        }
        attributes.add(Filter.create(name.append(')').toString()));
        // The name filter and every attribute filter must all match.
        return Filter.createANDFilter(attributes);
    }
}
