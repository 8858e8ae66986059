package app.model;

/** A portal's org read by its id, for the logo shown while the portal is set up. */
public class OrgGroup extends Group2 {
    public OrgGroup(String orgId) {
        super(orgId);
    }
}
