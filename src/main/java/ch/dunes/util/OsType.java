/*
 * OsType keeps a fixed table of operating system entries, each with an int code, a short name, a
 * long description, a vmx name and a java name. The static finders look entries up by code, by vmx
 * name or by java name. Each one scans the shared osTypes array in order, so the first match wins
 * and position 0 is the answer for any miss. The codes are grouped by family in hundreds, and
 * isWindows and useWindowsPathSeparator test only that numeric range, never the table. Because
 * osTypes is a public non-final static array, replacing or reordering its elements changes what
 * every finder returns.
 */
package ch.dunes.util;

/** 
 * Well known OS types
 */
public class OsType {

    /**
     * Possible choices for Os Type
     */
    public static final int OS_UNKNOWN = 0;
    /**
     * Values are grouped in ranges by hundreds: 50-99 DOS, 100-199 Windows, 200-299 Linux, 300-399
     * Unix, 400 and up other. isWindows and useWindowsPathSeparator depend on this, so a new
     * constant must go in its family's range.
     */
    public static final int OS_DOS = 50;
    /**
     * Inside a family, sub-brands start at a multiple of ten, such as 210 for ESX, 220 for Red Hat
     * and 320 for FreeBSD. isWindows and useWindowsPathSeparator look only at which hundred a code
     * falls in.
     */
    public static final int OS_DOS_MSDOS_60 = 51;
    /**
     * Each family's root code ends in 00, and its table entry holds the generic name for that
     * family.
     */
    public static final int OS_WIN = 100;
    public static final int OS_WIN_31 = 101;
    public static final int OS_WIN_WORKGROUPS = 102;
    public static final int OS_WIN_95 = 103;
    public static final int OS_WIN_98 = 104;
    public static final int OS_WIN_98SE = 105;
    public static final int OS_WIN_MILLENNIUM = 106;
    public static final int OS_WIN_NT = 107;
    public static final int OS_WIN_2000 = 108;
    public static final int OS_WIN_XP = 109;
    /**
     * The 2003 server root is listed in the table after XP Pro, and its vmx name "winNetStandard"
     * is shared with the Standard Edition entry. getOsTypeFromVmxName("winNetStandard") therefore
     * returns this code, 110, and never 117.
     */
    public static final int OS_WIN_2003SERVER = 110;
    /**
     * These codes come after the 2003 server code numerically, but they are still below 200, so
     * they count as Windows.
     */
    public static final int OS_WIN_2000Pro = 111;
    public static final int OS_WIN_2000Srv = 112;
    public static final int OS_WIN_2000Adv = 113;
    public static final int OS_WIN_XPHome = 114;
    public static final int OS_WIN_XPPro = 115;
    public static final int OS_WIN_2003SERVERWeb = 116;
    public static final int OS_WIN_2003SERVERStd = 117;
    public static final int OS_WIN_2003SERVEREnt = 118;
    public static final int OS_WIN_2003SERVERData = 119;
    /**
     * Codes 121 to 199 are unused. Any of them would still test as Windows.
     */
    public static final int OS_WIN_LONGHORN = 120;
    /**
     * 200 is the exclusive upper bound of the Windows test, so OS_LINUX itself and every code
     * above it give false.
     */
    public static final int OS_LINUX = 200;
    public static final int OS_LINUX_TURBOLINUX_60 = 201;
    public static final int OS_LINUX_SLACKWARE = 202;
    /**
     * The root ESX vmx name "vmnix" is a prefix of the other two. An unlisted name like "vmnix3"
     * fails the exact pass but contains "vmnix", so the substring pass maps it here.
     */
    public static final int OS_LINUX_ESX = 210;
    public static final int OS_LINUX_ESX_15 = 211;
    public static final int OS_LINUX_ESX_20 = 212;
    /**
     * Every plain Red Hat entry shares the vmx name "linux" with OS_LINUX, which comes earlier in
     * the table. A vmx lookup of "linux" returns OS_LINUX, so these versions can only be reached
     * by code.
     */
    public static final int OS_LINUX_REDHAT = 220;
    public static final int OS_LINUX_REDHAT_62 = 221;
    public static final int OS_LINUX_REDHAT_70 = 222;
    public static final int OS_LINUX_REDHAT_71 = 223;
    public static final int OS_LINUX_REDHAT_72 = 224;
    public static final int OS_LINUX_REDHAT_73 = 225;
    public static final int OS_LINUX_REDHAT_80 = 226;
    public static final int OS_LINUX_REDHAT_90 = 227;
    public static final int OS_LINUX_REDHAT_ADVSRV_21 = 228;
    public static final int OS_LINUX_REDHAT_ENTERPRISE_3 = 229;  
    public static final int OS_LINUX_REDHAT_ENTERPRISE_3_AS = 230;  
    public static final int OS_LINUX_REDHAT_ENTERPRISE_3_ES = 231;  
    public static final int OS_LINUX_REDHAT_ENTERPRISE_3_WS = 232;  
    public static final int OS_LINUX_MANDRAKE = 240;
    public static final int OS_LINUX_MANDRAKE_80 = 241;
    public static final int OS_LINUX_MANDRAKE_81 = 242;
    public static final int OS_LINUX_MANDRAKE_82 = 243;
    public static final int OS_LINUX_MANDRAKE_90 = 244;
    public static final int OS_LINUX_MANDRAKE_91 = 245;
    public static final int OS_LINUX_SUSE = 260;
    public static final int OS_LINUX_SUSE_70 = 261;
    public static final int OS_LINUX_SUSE_71 = 262;
    public static final int OS_LINUX_SUSE_72 = 263;
    public static final int OS_LINUX_SUSE_73 = 264;
    public static final int OS_LINUX_SUSE_SLES7 = 265;
    public static final int OS_LINUX_SUSE_80 = 266;
    public static final int OS_LINUX_SUSE_ENTSRV_73 = 267;
    public static final int OS_LINUX_SUSE_ENTSRV_80 = 268;
    public static final int OS_LINUX_CALDERA_OPENLINUX = 280;
    public static final int OS_LINUX_CALDERA_OPENLINUX_13 = 281;
    public static final int OS_LINUX_CALDERA_OPENLINUX_2 = 282;
    /**
     * Most Unix entries have the vmx name "other", which the Unknown entry at position 0 also has.
     * An exact lookup of "other" returns Unknown, not Unix.
     */
    public static final int OS_UNIX = 300;
    public static final int OS_UNIX_NETBSD_1 = 301;
    public static final int OS_UNIX_OPENBSD_2 = 302;
    public static final int OS_UNIX_SOLARIS_7 = 303;
    public static final int OS_UNIX_SOLARIS_8 = 304;
    /**
     * Exact vmx matching ignores case, so "FREEBSD" returns the root FreeBSD entry rather than one
     * of its versions.
     */
    public static final int OS_UNIX_FREEBSD = 320;
    public static final int OS_UNIX_FREEBSD_3 = 321;
    public static final int OS_UNIX_FREEBSD_40 = 322;
    public static final int OS_UNIX_FREEBSD_41 = 323;
    public static final int OS_UNIX_FREEBSD_42 = 324;
    public static final int OS_UNIX_FREEBSD_43 = 325;
    public static final int OS_UNIX_FREEBSD_44 = 326;
    public static final int OS_UNIX_FREEBSD_45 = 327;
    /**
     * OS_OTHER starts the last range, and nothing bounds it from above.
     */
    public static final int OS_OTHER = 400;
    /**
     * NetWare codes 420 to 423 share the vmx name "netware5", so an exact lookup of it returns
     * 420. Only "netware6" reaches 424.
     */
    public static final int OS_OTHER_NETWARE = 420;
    public static final int OS_OTHER_NETWARE_4 = 421;
    public static final int OS_OTHER_NETWARE_50 = 422;
    public static final int OS_OTHER_NETWARE_51 = 423;
    public static final int OS_OTHER_NETWARE_60 = 424;

    /** Description table. */
    public static OsType[] osTypes = {
        new OsType(OS_UNKNOWN, "Unknown", "Unknown", "other", "other"),
        new OsType(OS_DOS, "DOS", "DOS", "dos", null),
        new OsType(OS_DOS_MSDOS_60, "MSDOS 6.0", "Microsoft MSDOS 6.0", "dos", null),
        new OsType(OS_WIN, "Windows", "Microsoft Windows", "win31", null),
        new OsType(OS_WIN_31, "Windows 3.1", "Microsoft Windows 3.1", "win31", null),
        new OsType(OS_WIN_WORKGROUPS, "Windows for Workgroups", "Microsoft Windows for Workgroups", "win31", null),
        new OsType(OS_WIN_95, "Windows 95", "Microsoft Windows 95", "win95", "Windows 95"),
        new OsType(OS_WIN_98, "Windows 98", "Microsoft Windows 98", "win98", "Windows 98"),
        new OsType(OS_WIN_98SE, "Windows 98SE", "Microsoft Windows 98 SE", "win98", "Windows 98"),
        new OsType(OS_WIN_MILLENNIUM, "Windows Millennium", "Microsoft Windows Millennium Edition", "winMe", "Windows 98"),
        new OsType(OS_WIN_NT, "Windows NT", "Microsoft Windows NT", "winNT", "Windows NT"),
        new OsType(OS_WIN_2000, "Windows 2000", "Microsoft Windows 2000", "win2000", "Windows 2000"),
        new OsType(OS_WIN_2000Pro, "Windows 2000 Pro", "Microsoft Windows 2000 Pro", "win2000Pro", "Windows 2000"),
        new OsType(OS_WIN_2000Srv, "Windows 2000 Server", "Microsoft Windows 2000 Server", "win2000Serv", "Windows 2000"),
        new OsType(OS_WIN_2000Adv, "Windows 2000 Advanced Server", "Microsoft Windows 2000 Advanced Server", "win2000AdvServ", "Windows 2000"),
        new OsType(OS_WIN_XP, "Windows XP", "Microsoft Windows XP", "winXP", "Windows XP"),
        new OsType(OS_WIN_XPHome, "Windows XP Home", "Microsoft Windows XP Home", "winXPHome", "Windows XP"),
        new OsType(OS_WIN_XPPro, "Windows XP Pro", "Microsoft Windows XP Pro", "winXPPro", "Windows XP"),
        new OsType(OS_WIN_2003SERVER, "Windows Server 2003", "Microsoft Windows Server 2003", "winNetStandard", "Windows 2003"),
        new OsType(OS_WIN_2003SERVERWeb, "Windows Server 2003 Web Edition", "Microsoft Windows Server 2003 Web Edition", "winNetWeb", "Windows 2003"),
        new OsType(OS_WIN_2003SERVERStd, "Windows Server 2003 Standard Edition", "Microsoft Windows Server 2003 Standard Edition", "winNetStandard", "Windows 2003"),
        new OsType(OS_WIN_2003SERVEREnt, "Windows Server 2003 Entreprise Edition", "Microsoft Windows Server 2003 Entreprise Edition", "winNetEnterprise", "Windows 2003"),
        new OsType(OS_WIN_2003SERVERData, "Windows Server 2003 Datacenter Edition", "Microsoft Windows Server 2003 Datacenter Edition", "winNetEnterprise", "Windows 2003"),
        new OsType(OS_WIN_LONGHORN, "Windows Longhorn", "Microsoft Windows Longhorn", "longhorn", "Windows Longhorn"),
        new OsType(OS_LINUX, "Linux", "Linux", "linux", "Linux"),
        new OsType(OS_LINUX_TURBOLINUX_60, "TurboLinux 6.0", "TurboLinux 6.0", "linux", "Linux"),
        new OsType(OS_LINUX_SLACKWARE, "Slackware Linux", "Slackware Linux", "linux", "Linux"),
        
        new OsType(OS_LINUX_ESX, "ESX", "VMware ESX", "vmnix", "Linux"),
        new OsType(OS_LINUX_ESX_15, "ESX 1.X", "VMware ESX 1.5", "vmnix1", "ESX"),
        new OsType(OS_LINUX_ESX_20, "ESX 2.0", "VMware ESX 2.0", "vmnix2", "ESX2"),
        
        new OsType(OS_LINUX_REDHAT, "Red Hat", "Linux Red Hat", "linux", "Linux"),
        new OsType(OS_LINUX_REDHAT_62, "Red Hat 6.2", "Linux Red Hat 6.2", "linux", "Linux"),
        new OsType(OS_LINUX_REDHAT_70, "Red Hat 7.0", "Linux Red Hat 7.0", "linux", "Linux"),
        new OsType(OS_LINUX_REDHAT_71, "Red Hat 7.1", "Linux Red Hat 7.1", "linux", "Linux"),
        new OsType(OS_LINUX_REDHAT_72, "Red Hat 7.2", "Linux Red Hat 7.2", "linux", "Linux"),
        new OsType(OS_LINUX_REDHAT_73, "Red Hat 7.3", "Linux Red Hat 7.3", "linux", "Linux"),
        new OsType(OS_LINUX_REDHAT_80, "Red Hat 8.0", "Linux Red Hat 8.0", "linux", "Linux"),
        new OsType(OS_LINUX_REDHAT_90, "Red Hat 9.0", "Linux Red Hat 9.0", "linux", "Linux"),
        new OsType(OS_LINUX_REDHAT_ADVSRV_21, "Red Hat Advanaced Server 2.1", "Linux Red Hat Advanaced Server 2.1", "rhel2", "Linux"),
        new OsType(OS_LINUX_REDHAT_ENTERPRISE_3, "Red Hat Enterprise", "Red Hat Enterprise Linux", "rhel3", "Linux"),
        new OsType(OS_LINUX_REDHAT_ENTERPRISE_3_AS, "Red Hat Enterprise AS", "Red Hat Enterprise Linux AS", "rhel3", "Linux"),
        new OsType(OS_LINUX_REDHAT_ENTERPRISE_3_ES, "Red Hat Enterprise ES", "Red Hat Enterprise Linux ES", "rhel3", "Linux"),
        new OsType(OS_LINUX_REDHAT_ENTERPRISE_3_WS, "Red Hat Enterprise WS", "Red Hat Enterprise Linux WS", "rhel3", "Linux"),
        new OsType(OS_LINUX_MANDRAKE, "Mandrake", "Linux Mandrake", "linux", "Linux"),
        new OsType(OS_LINUX_MANDRAKE_80, "Mandrake 8.0", "Linux Mandrake 8.0", "linux", "Linux"),
        new OsType(OS_LINUX_MANDRAKE_81, "Mandrake 8.1", "Linux Mandrake 8.1", "linux", "Linux"),
        new OsType(OS_LINUX_MANDRAKE_82, "Mandrake 8.2", "Linux Mandrake 8.2", "linux", "Linux"),
        new OsType(OS_LINUX_MANDRAKE_90, "Mandrake 9.0", "Linux Mandrake 9.0", "linux", "Linux"),
        new OsType(OS_LINUX_MANDRAKE_91, "Mandrake 9.1", "Linux Mandrake 9.1", "linux", "Linux"),
        new OsType(OS_LINUX_SUSE, "SuSE", "Linux SuSE", "linux", "Linux"),
        new OsType(OS_LINUX_SUSE_70, "SuSE 7.0", "Linux SuSE 7.0", "linux", "Linux"),
        new OsType(OS_LINUX_SUSE_71, "SuSE 7.1", "Linux SuSE 7.1", "linux", "Linux"),
        new OsType(OS_LINUX_SUSE_72, "SuSE 7.2", "Linux SuSE 7.2", "linux", "Linux"),
        new OsType(OS_LINUX_SUSE_73, "SuSE 7.3", "Linux SuSE 7.3", "linux", "Linux"),
        new OsType(OS_LINUX_SUSE_SLES7, "SuSE SLES 7", "Linux SuSE SLES 7", "linux", "Linux"),
        new OsType(OS_LINUX_SUSE_80, "SuSE 8.0", "Linux SuSE 8.0", "linux", "Linux"),
        new OsType(OS_LINUX_SUSE_ENTSRV_73, "SuSE Enterprise Server 7.3", "Linux SuSE Enterprise Server 7.3", "linux", "Linux"),
        new OsType(OS_LINUX_SUSE_ENTSRV_80, "SuSE Enterprise Server 8.0", "Linux SuSE Enterprise Server 8.0", "linux", "Linux"),
        new OsType(OS_LINUX_CALDERA_OPENLINUX, "Caldera OpenLinux", "Caldera OpenLinux", "linux", "Linux"),
        new OsType(OS_LINUX_CALDERA_OPENLINUX_13, "Caldera OpenLinux 1.3", "Caldera OpenLinux 1.3", "linux", "Linux"),
        new OsType(OS_LINUX_CALDERA_OPENLINUX_2, "Caldera OpenLinux 2.x", "Caldera OpenLinux 2.x", "linux", "Linux"),
        new OsType(OS_UNIX, "Unix", "Unix", "other", null),
        new OsType(OS_UNIX_NETBSD_1, "NetBSD 1.x", "NetBSD 1.x", "other", null),
        new OsType(OS_UNIX_OPENBSD_2, "OpenBSD 2.x", "OpenBSD 2.x", "other", null),
        new OsType(OS_UNIX_SOLARIS_7, "Solaris 7", "Solaris 7 Intel Edition", "other", null),
        new OsType(OS_UNIX_SOLARIS_8, "Solaris 8", "Solaris 8 Intel Edition", "other", null),
        new OsType(OS_UNIX_FREEBSD, "FreeBSD", "FreeBSD", "freeBSD", null),
        new OsType(OS_UNIX_FREEBSD_3, "FreeBSD 3.x", "FreeBSD 3.x", "freeBSD", null),
        new OsType(OS_UNIX_FREEBSD_40, "FreeBSD 4.0", "FreeBSD 4.0", "freeBSD", null),
        new OsType(OS_UNIX_FREEBSD_41, "FreeBSD 4.1", "FreeBSD 4.1", "freeBSD", null),
        new OsType(OS_UNIX_FREEBSD_42, "FreeBSD 4.2", "FreeBSD 4.2", "freeBSD", null),
        new OsType(OS_UNIX_FREEBSD_43, "FreeBSD 4.3", "FreeBSD 4.3", "freeBSD", null),
        new OsType(OS_UNIX_FREEBSD_44, "FreeBSD 4.4", "FreeBSD 4.4", "freeBSD", null),
        new OsType(OS_UNIX_FREEBSD_45, "FreeBSD 4.5", "FreeBSD 4.5", "freeBSD", null),    
        new OsType(OS_OTHER, "Other", "Other Operating System", "other", null),
        new OsType(OS_OTHER_NETWARE, "NetWare", "Novell NetWare", "netware5", null),
        new OsType(OS_OTHER_NETWARE_4, "NetWare 4.x", "Novell NetWare 4.x", "netware5", null),
        new OsType(OS_OTHER_NETWARE_50, "NetWare 5.0", "Novell NetWare 5.0", "netware5", null),
        new OsType(OS_OTHER_NETWARE_51, "NetWare 5.1", "Novell NetWare 5.1", "netware5", null),
        new OsType(OS_OTHER_NETWARE_60, "NetWare 6.0", "Novell NetWare 6.0", "netware6", null)
    };
    
    /**
     * instance variables
     */
    private int index;
    /**
     * Short display name, also used by toString.
     */
    private String name;
    /**
     * No finder reads the long description. It is reachable only through getDescription.
     */
    private String description;
    /**
     * Name used when matching with getOsTypeFromVmxName. Several entries share one, such as
     * "linux", so exact matches return the first of them in table order.
     */
    private String vmxName;
    /**
     * Null for the DOS, Unix and other families, so getOsTypeFromJavaName can never return those.
     */
    private String javaName;
    
    /**
     * return Value from index
     */
    public static OsType getOsType(int index) {
        // Linear scan. An unknown index gives the Unknown entry at position 0, never null, so that
        // entry must stay first.
        for (int i = 0; i < osTypes.length; i++) {
            // Codes are compared directly. If two entries had the same code, the earlier one would
            // win.
            if (osTypes[i].getIndex() == index) {
                return osTypes[i];
            }
        }
        // OS_UNKNOWN also lands here through its own match, so a caller cannot tell a miss from a
        // real Unknown.
        return osTypes[0];
    }

    /**
     * return Value from vmxName
     */
    public static OsType getOsTypeFromVmxName(String vmOsName) {
        // The three passes run in order: exact vmx name, vmx name as a substring, then java name
        // as a substring. Exact matching must come first. For "winXPPro", the substring pass alone
        // would find "winxp" inside it at the earlier OS_WIN_XP entry and return plain XP instead
        // of XP Pro.
        for (int i = 0; i < osTypes.length; i++) {
            // The first pass needs an exact, case-insensitive match, so "WINXPPRO" finds the XP
            // Pro entry.
            if (osTypes[i].getVmxName() != null && osTypes[i].getVmxName().equalsIgnoreCase(vmOsName)) {
                return osTypes[i];
            }
        }

        // Try a long search 
        for (int i = 0; i < osTypes.length; i++) {
            // Every entry in the table has a non-null vmx name, so this guard only matters if
            // entries without one are added.
            if (osTypes[i].getVmxName() != null) {
                // Both sides are lowercased, so the containment test ignores case just as the
                // exact pass does.
                String currentVmOsName = osTypes[i].getVmxName().toLowerCase();
                // A null vmOsName throws NullPointerException here, after the exact-match pass
                // found nothing.
                if (vmOsName.toLowerCase().lastIndexOf(currentVmOsName) != -1) {
                    // The first entry in table order whose vmx name appears anywhere in the input
                    // wins. Any input containing "other" therefore returns Unknown from position
                    // 0, and "linux-64" returns OS_LINUX.
                    return osTypes[i];
                }
            }
        }

        // Try an other long search 
        for (int i = 0; i < osTypes.length; i++) {
            // The last pass tests the javaName values as substrings. "Windows 98 SE" would match
            // "Windows 98", for example.
            if (osTypes[i].getJavaName() != null) {
                // Only Windows, Linux and ESX entries have a java name, so this pass can only
                // return one of those.
                String currentVmOsName = osTypes[i].getJavaName().toLowerCase();
                // For "Microsoft Windows XP Professional", neither vmx pass matches, because
                // "winxp" is not contained in "windows xp". This pass finds "windows xp" and
                // returns OS_WIN_XP, the first entry with that java name.
                if (vmOsName.toLowerCase().lastIndexOf(currentVmOsName) != -1) {
                    // lastIndexOf is used only as a containment test here; the position it finds
                    // is not used.
                    return osTypes[i];
                }
            }
        }

        // Default value
        return osTypes[0];
    }
 
    /**
     * return Value from javaName
     */
    public static OsType getOsTypeFromJavaName(String javaName) {
        // equalsIgnoreCase returns false for a null argument, so a null javaName falls through to
        // the Unknown entry.
        for (int i = 0; i < osTypes.length; i++) {
            // Matches exactly, ignoring case. Shared javaNames such as "Windows 2000" return the
            // first entry in table order.
            if (osTypes[i].getJavaName() != null && osTypes[i].getJavaName().equalsIgnoreCase(javaName)) {
                return osTypes[i];
            }
        }
        // The Unknown entry's own java name is "other", so the input "other" also lands here, by a
        // real match.
        return osTypes[0];
    }
 
    /**
     * return true if the os type is a DOS or Windows one
     */
    public static boolean isWindows(int osType) {
        // True for 50..199. OS_UNKNOWN, which is 0, is not counted as Windows.
        return osType >= OS_DOS && osType < OS_LINUX;
    }
 
   

    /**
     * Constructor
     */
    public OsType(int index, String name, String description, String vmxName, String javaName) {
        // The constructor validates nothing. Range membership and unique codes depend entirely on
        // the values passed in.
        this.index = index;
        this.name = name;
        this.description = description;
        this.vmxName = vmxName;
        this.javaName = javaName;
    }   

    /**
     * accessors
     */
    public int getIndex() { return index; } 
    /**
     * The short name is the same value that toString returns.
     */
    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getVmxName() { return vmxName; }    
    public String getJavaName() { return javaName; }    
   
    /**
     * For OS_WIN_XPHome this returns "Windows XP Home", not the description or either lookup name.
     */
    public String toString() {
        return name;
    }
    
    /**
     * Example: OS_WIN_XPHome, code 114, gives true, while OS_UNKNOWN, code 0, and OS_LINUX, code
     * 200, give false.
     */
    public boolean useWindowsPathSeparator() {
        // Uses the same range as isWindows, applied to this entry's own index.
        return (index >= OS_DOS && index < OS_LINUX);
    }
    
    /**
     * Looks up code 114 and prints its vmx name between quotes, which shows that getOsType finds
     * the XP Home entry by code.
     */
    public static void main(String[] args) {
        System.out.println("WinXPHome = '" + OsType.getOsType(OS_WIN_XPHome).getVmxName() + "'");
    }
    
}
