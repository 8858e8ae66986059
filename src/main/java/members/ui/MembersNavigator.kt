package members.ui

/** Opens the member pages (invite, roles, link settings) inside the members screen. */
typealias MembersNavigator = FragmentLauncher
