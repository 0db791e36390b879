/*
 * Parses one licence held in this class as a constant and prints what it yields, as a quick way to
 * check that licence text can be read. The single public method gets a validator from
 * LicenseValidatorFactory, passes it the whole licence literal, prints the products from the
 * returned LicenseData, and then prints that object's additional properties as JSON. The licence
 * string and a Jackson ObjectMapper are static state shared by every call, and neither is changed
 * after class initialisation. The steps run in a fixed order: parsing must return before anything
 * is printed, so a failed parse prints nothing at all.
 */
package ai.fenvavio.api.commons;

import ai.fenvavio.api.commons.rsa.LicenseData;
import ai.fenvavio.api.commons.rsa.LicenseValidationException;
import ai.fenvavio.api.commons.rsa.LicenseValidatorFactory;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.spec.InvalidKeySpecException;

/**
 * Holds only static members: the licence literal, a serializer and the one entry point. Nothing
 * needs to be constructed to use it, and each call to printLicenseInfo parses the same text again
 * rather than caching a result.
 */
public class LicenseDemo {

    /**
     * Default-configured Jackson mapper, created once when the class loads and reused on every
     * call. It is used only to turn the additional properties into a JSON string. Jackson
     * documents an ObjectMapper as safe to share for serialization once its configuration is done,
     * and this one is never reconfigured. Any change to its settings would therefore change the
     * JSON printed for every later call.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * The licence is kept as one literal: a BEGIN marker line, the body lines, then an END marker
     * line. Each body line ends with an explicit "\n", so the line breaks are part of the value
     * passed to the validator. Any edit to the body, the markers or the breaks changes exactly
     * what parseLicense receives.
     */
    private static final String licenseText =  "-----BEGIN LICENSE-----\n" +
            "eyJpc3MiOiJhYnJhaGFtLmthY3ptYXJza2lAbXljcm9mdHNvbHV0aW9ucy5haSIsInN1YiI6InRl\n" +
            "c3QiLCJhdWQiOiJkZXYiLCJpYXQiOiIyMDI1LTAxLTIzVDE0OjA1OjAzLjc1OFoiLCJuYmYiOiIy\n" +
            "MDI1LTAxLTIyVDAwOjAwOjAwLjAwMFoiLCJleHAiOiIyMDI4LTAxLTIyVDAwOjAwOjAwLjAwMFoi\n" +
            "LCJzeXN0ZW1TZXJ2aWNlIjp7InJlZ2lvbnMiOlsiR0IiLCJQTCIsIlVTIl0sImxhbmd1YWdlcyI6\n" +
            "WyJwbCIsImVuIl0sInByb2R1Y3RzIjpbIkNyYXdsZXIiLCJTY2FubmVyIl0sInN1YnN5c3RlbXMi\n" +
            "OlsiQ29tbWVyY2lhbCIsIlVzZXJNYW5hZ2VtZW50Il19LCJsaWNlbnNlU2VydmljZSI6eyJwcm9k\n" +
            "dWN0cyI6W3siY29kZSI6Imd1YXJkLXN0YW5kYXJkIiwiY2F0ZWdvcnkiOiJNeWNyb2Z0IEd1YXJk\n" +
            "IiwidmFyaWFudCI6IlNUQU5EQVJEIiwidHlwZSI6IlBFUlNPTkFMIn0seyJjb2RlIjoiZ3VhcmQt\n" +
            "dHJpYWwiLCJjYXRlZ29yeSI6Ik15Y3JvZnQgR3VhcmQiLCJ2YXJpYW50IjoiVFJJQUwiLCJ0eXBl\n" +
            "IjoiUEVSU09OQUwifSx7ImNvZGUiOiJndWFyZC1lbnRlcnByaXNlIiwiY2F0ZWdvcnkiOiJNeWNy\n" +
            "b2Z0IEd1YXJkIiwidmFyaWFudCI6IkVOVEVSUFJJU0UiLCJ0eXBlIjoiUEVSU09OQUwifSx7ImNv\n" +
            "ZGUiOiJzY2FubmVyLXBlbmRyaXZlIiwiY2F0ZWdvcnkiOiJNeWNyb2Z0IFNjYW5uZXIiLCJ2YXJp\n" +
            "YW50IjoiUEVORFJJVkUiLCJ0eXBlIjoiUkVUQUlMIn0seyJjb2RlIjoiY3Jhd2xlci1iaXAiLCJj\n" +
            "YXRlZ29yeSI6Ik15Y3JvZnQgQ3Jhd2xlciIsInZhcmlhbnQiOiJCSVAiLCJ0eXBlIjoiVU5JUVVF\n" +
            "In0seyJjb2RlIjoiY3Jhd2xlci13d3ciLCJjYXRlZ29yeSI6Ik15Y3JvZnQgQ3Jhd2xlciIsInZh\n" +
            "cmlhbnQiOiJXV1ciLCJ0eXBlIjoiVU5JUVVFIn1dLCJvZmZlcnMiOlt7InByb2R1Y3RDb2RlIjoi\n" +
            "Z3VhcmQtc3RhbmRhcmQiLCJwcmljZSI6NTAwMCwiY3VycmVuY3kiOiJQTE4iLCJyZWdpb24iOiJQ\n" +
            "TCIsInN0YXR1cyI6IkFWQUlMQUJMRSIsImljb24iOiJPRkZJQ0UiLCJzaG9ydERlc2NyaXB0aW9u\n" +
            "IjoiWmFyesSFZHphbmllIGkgb2Nocm9uYSBkYW55Y2ggb3NvYm93eWNoIHcgbWHFgnljaCBpIMWb\n" +
            "cmVkbmljaCBvcmdhbml6YWNqYWNoIiwiZmVhdHVyZUludHJvIjoiWmF3aWVyYToiLCJmZWF0dXJl\n" +
            "cyI6WyJBcGxpa2FjasSZIHNrYW5lcmEiLCJQYW5lbCBhZG1pbmlzdHJhY3lqbnkgZG8gemFyesSF\n" +
            "ZHphbmlhIHXFvHl0a293bmlrYW1pIGkgemFkYW5pYW1pIiwiRG9zdMSZcCBkbyBmdW5rY2ppIFNr\n" +
            "YW51aiBpIFN6dWthaiIsIk9ic8WCdWdhIGtvbXB1dGVyw7N3IGkgZS1tYWlsIiwiT2JzxYJ1Z2l3\n" +
            "YW55IHJlZ2lvbjogUG9sc2thIiwiT2JzxYJ1Z2l3YW55IGrEmXp5azogcG9sc2tpIl19LHsicHJv\n" +
            "ZHVjdENvZGUiOiJndWFyZC1lbnRlcnByaXNlIiwicHJpY2UiOm51bGwsImN1cnJlbmN5IjoiUExO\n" +
            "IiwicmVnaW9uIjoiUEwiLCJzdGF0dXMiOiJBVkFJTEFCTEUiLCJpY29uIjoiQ09NUEFOWSIsInNo\n" +
            "b3J0RGVzY3JpcHRpb24iOiJaYXJ6xIVkemFuaWUgaSBvY2hyb25hIGRhbnljaCBvc29ib3d5Y2gg\n" +
            "dyBkdcW8eWNoIG9yZ2FuaXphY2phY2giLCJmZWF0dXJlSW50cm8iOiJaYXdpZXJhIHdzenlzdGtv\n" +
            "LCBjbyBsaWNlbmNqYSAqKlNUQU5EQVJEKiogb3JhejoiLCJmZWF0dXJlcyI6WyJNb8W8bGl3b8Wb\n" +
            "xIcgaW5zdGFsYWNqaSBuYSBpbmZyYXN0cnVrdHVyemUga2xpZW50YSIsIk1vxbxsaXdvxZvEhyB3\n" +
            "cHJvd2FkemVuaWEgaW5keXdpZHVhbG55Y2ggbW9keWZpa2FjamkiLCJPYnPFgnVnYSB6YXNvYsOz\n" +
            "dyBjaG11cm93eWNoIG9yYXogYmF6IGRhbnljaCIsIk9ic8WCdWdpd2FueSByZWdpb246IFBvbHNr\n" +
            "YSIsIk9ic8WCdWdpd2FueSBqxJl6eWs6IHBvbHNraSJdfSx7InByb2R1Y3RDb2RlIjoic2Nhbm5l\n" +
            "ci1wZW5kcml2ZSIsInByaWNlIjpudWxsLCJjdXJyZW5jeSI6IlBMTiIsInJlZ2lvbiI6IlBMIiwi\n" +
            "c3RhdHVzIjoiQVZBSUxBQkxFIiwiaWNvbiI6IkRSSVZFIiwic2hvcnREZXNjcmlwdGlvbiI6Ik1v\n" +
            "YmlsbmUgbmFyesSZZHppZSBkbyB3ZXJ5ZmlrYWNqaSBrb21wdXRlcsOzdyIsImZlYXR1cmVJbnRy\n" +
            "byI6Ilphd2llcmE6IiwiZmVhdHVyZXMiOlsiQXBsaWthY2rEmSBza2FuZXJhIGRvIHphaW5zdGFs\n" +
            "b3dhbmlhIG5hIHBlbmRyaXZpZSwga3TDs3JhIG1vxbxlIGJ5xIcgdXJ1Y2hvbWlvbmEgbmEgZG93\n" +
            "b2xueW0ga29tcHV0ZXJ6ZSBiZXogcG90cnplYnkgaW5zdGFsYWNqaSIsIkRvc3TEmXAgZG8gZnVu\n" +
            "a2NqaTogU2thbnVqIGkgU3p1a2FqIiwiT2JzxYJ1Z2l3YW55IHJlZ2lvbjogUG9sc2thIiwiT2Jz\n" +
            "xYJ1Z2l3YW55IGrEmXp5azogcG9sc2tpIl19LHsicHJvZHVjdENvZGUiOiJjcmF3bGVyLWJpcCIs\n" +
            "InByaWNlIjpudWxsLCJjdXJyZW5jeSI6IlBMTiIsInJlZ2lvbiI6IlBMIiwic3RhdHVzIjoiQVZB\n" +
            "SUxBQkxFIiwiaWNvbiI6IkNMSVBCT0FSRCIsInNob3J0RGVzY3JpcHRpb24iOiJJbnRlcm5ldG93\n" +
            "ZSBuYXJ6xJlkemllIGRvIHdlcnlmaWthY2ppIEJpdWxldHluw7N3IEluZm9ybWFjamkgUHVibGlj\n" +
            "em5laiIsImZlYXR1cmVJbnRybyI6Ilphd2llcmE6IiwiZmVhdHVyZXMiOlsiRG9zdMSZcCBkbyBh\n" +
            "cGxpa2Fjamkgd2Vib3dlaiBwb3p3YWxhasSFY2VqIG5hIG1vbml0b3Jvd2FuaWUgdHJlxZtjaSBp\n" +
            "IHphd2FydG/Fm2NpIGRva3VtZW50w7N3IHB1Ymxpa293YW55Y2ggbmEgQklQIHBvZCBrxIV0ZW0g\n" +
            "dXB1YmxpY3puaWVuaWEgZGFueWNoIG9zb2Jvd3ljaCBvcmF6IHphY2hvd2FuaWEgdGVybWluw7N3\n" +
            "IHB1Ymxpa2FjamkgKG5wLiBpZGVudHlmaWthY2phIHN0YXJzenljaCBuacW8IDYgbGF0IG/Fm3dp\n" +
            "YWRjemXFhCBtYWrEhXRrb3d5Y2gpIiwiRG9zdMSZcCBkbyBmdW5rY2ppIHVtb8W8bGl3aWFqxIVj\n" +
            "eWNoIHd5c3p1a2l3YW5pZSBuYSBCSVAgd3licmFueWNoIHR5cMOzdyBkb2t1bWVudMOzdyAobnAu\n" +
            "IG/Fm3dpYWRjemVuaWEgbWFqxIV0a293ZSkiLCJEb3N0xJlwIGRvIGZ1bmtjamkgdW1vxbxsaXdp\n" +
            "YWrEhWN5Y2ggd3lzenVraXdhbmllIG5hIEJJUCB0cmXFm2NpIGx1YiBpbmZvcm1hY2ppIG8gd3li\n" +
            "cmFueWNoIG9zb2JhY2giLCJVc8WCdWfEmSBjeWtsaWN6bnljaCByYXBvcnTDs3cgeiB3ZXJ5Zmlr\n" +
            "YWNqaSB0eXDDs3cgZG9rdW1lbnTDs3cgaSBzdGFudSBkYW55Y2ggb3NvYm93eWNoIHB1Ymxpa293\n" +
            "YW55Y2ggbmEgQml1bGV0eW5pZSBJbmZvcm1hY2ppIFB1YmxpY3puZWoiLCJPYnPFgnVnaXdhbnkg\n" +
            "cmVnaW9uOiBQb2xza2EiLCJPYnPFgnVnaXdhbnkgasSZenlrOiBwb2xza2kiXX0seyJwcm9kdWN0\n" +
            "Q29kZSI6ImNyYXdsZXItd3d3IiwicHJpY2UiOm51bGwsImN1cnJlbmN5IjoiUExOIiwicmVnaW9u\n" +
            "IjoiUEwiLCJzdGF0dXMiOiJBVkFJTEFCTEUiLCJpY29uIjoiV1dXIiwic2hvcnREZXNjcmlwdGlv\n" +
            "biI6IkludGVybmV0b3dlIG5hcnrEmWR6aWUgZG8gd2VyeWZpa2Fjamkgc3Ryb255IHd3dyBvcmdh\n" +
            "bml6YWNqaSIsImZlYXR1cmVJbnRybyI6Ilphd2llcmE6IiwiZmVhdHVyZXMiOlsiRG9zdMSZcCBk\n" +
            "byBhcGxpa2Fjamkgd2Vib3dlaiIsIkZ1bmtjasSZIG1vbml0b3Jvd2FuaWEgemF3YXJ0b8WbY2kg\n" +
            "c3Ryb255IGkgcHVibGlrb3dhbnljaCBuYSBuaWVqIGRva3VtZW50w7N3IHBvZCBrxIV0ZW0gdXB1\n" +
            "YmxpY3puaWVuaWEgZGFueWNoIG9zb2Jvd3ljaCIsIkZ1bmtjasSZIHd5c3p1a2l3YW5pYSB3eWJy\n" +
            "YW55Y2ggdHlww7N3IGRva3VtZW50w7N3IiwiRnVua2NqxJkgd3lzenVraXdhbmlhIGluZm9ybWFj\n" +
            "amkgbyB3c2themFuZWogb3NvYmllIiwiVXPFgnVnxJkgY3lrbGljem55Y2ggcmFwb3J0w7N3Iiwi\n" +
            "T2JzxYJ1Z2l3YW55IHJlZ2lvbjogUG9sc2thIiwiT2JzxYJ1Z2l3YW55IGrEmXp5azogcG9sc2tp\n" +
            "Il19LHsicHJvZHVjdENvZGUiOiJndWFyZC1zdGFuZGFyZCIsInByaWNlIjpudWxsLCJjdXJyZW5j\n" +
            "eSI6IkdCUCIsInJlZ2lvbiI6IkdCIiwic3RhdHVzIjoiQVZBSUxBQkxFIiwiaWNvbiI6Ik9GRklD\n" +
            "RSIsInNob3J0RGVzY3JpcHRpb24iOiJNYW5hZ2VtZW50IGFuZCBwcm90ZWN0aW9uIG9mIHBlcnNv\n" +
            "bmFsIGRhdGEgaW4gc21hbGwgYW5kIG1lZGl1bS1zaXplZCBvcmdhbml6YXRpb25zIiwiZmVhdHVy\n" +
            "ZUludHJvIjoiQ29udGFpbnM6IiwiZmVhdHVyZXMiOlsiU2Nhbm5lciBhcHBsaWNhdGlvbiIsIkFk\n" +
            "bWluaXN0cmF0aW9uIHBhbmVsIGZvciBtYW5hZ2luZyB1c2VycyBhbmQgdGFza3MiLCJBY2Nlc3Mg\n" +
            "dG8gZnVuY3Rpb25zOiBTY2FuIGFuZCBTZWFyY2giLCJTdXBwb3J0IGZvciBjb21wdXRlcnMgYW5k\n" +
            "IGUtbWFpbHMiLCJTdXBwb3J0ZWQgcmVnaW9uOiBVbml0ZWQgS2luZ2RvbSIsIlN1cHBvcnRlZCBs\n" +
            "YW5ndWFnZTogRW5nbGlzaCJdfSx7InByb2R1Y3RDb2RlIjoiZ3VhcmQtZW50ZXJwcmlzZSIsInBy\n" +
            "aWNlIjpudWxsLCJjdXJyZW5jeSI6IkdCUCIsInJlZ2lvbiI6IkdCIiwic3RhdHVzIjoiQVZBSUxB\n" +
            "QkxFIiwiaWNvbiI6IkNPTVBBTlkiLCJzaG9ydERlc2NyaXB0aW9uIjoiTWFuYWdlbWVudCBhbmQg\n" +
            "cHJvdGVjdGlvbiBvZiBwZXJzb25hbCBkYXRhIGluIGxhcmdlIG9yZ2FuaXphdGlvbnMiLCJmZWF0\n" +
            "dXJlSW50cm8iOiJJbmNsdWRlcyBldmVyeXRoaW5nIHRoYXQgdGhlICoqU1RBTkRBUkQqKiBsaWNl\n" +
            "bnNlIGluY2x1ZGVzLCBwbHVzOiIsImZlYXR1cmVzIjpbIllvdSB3aWxsIGVuc3VyZSBjb21wbGlh\n" +
            "bmNlIHdpdGggR0RQUiByZXF1aXJlbWVudHMiLCJJbmRpdmlkdWFsIG1vZGlmaWNhdGlvbnMgcG9z\n" +
            "c2libGUiLCJTdXBwb3J0IGZvciBjbG91ZCByZXNvdXJjZXMgYW5kIGRhdGFiYXNlcyIsIlN1cHBv\n" +
            "cnRlZCByZWdpb246IFVuaXRlZCBLaW5nZG9tIiwiU3VwcG9ydGVkIGxhbmd1YWdlOiBFbmdsaXNo\n" +
            "Il19LHsicHJvZHVjdENvZGUiOiJzY2FubmVyLXBlbmRyaXZlIiwicHJpY2UiOm51bGwsImN1cnJl\n" +
            "bmN5IjoiR0JQIiwicmVnaW9uIjoiR0IiLCJzdGF0dXMiOiJBVkFJTEFCTEUiLCJpY29uIjoiRFJJ\n" +
            "VkUiLCJzaG9ydERlc2NyaXB0aW9uIjoiUG9ydGFibGUgdG9vbCBmb3IgcGVyc29uYWwgY29tcHV0\n" +
            "ZXIgdmVyaWZpY2F0aW9uIiwiZmVhdHVyZUludHJvIjoiQ29udGFpbnM6IiwiZmVhdHVyZXMiOlsi\n" +
            "QSBzY2FubmVyIGFwcGxpY2F0aW9uIHRvIGJlIGluc3RhbGxlZCBvbiBhIHBlbiBkcml2ZSB0aGF0\n" +
            "IGNhbiBiZSBydW4gb24gYW55IGNvbXB1dGVyIHdpdGhvdXQgdGhlIG5lZWQgZm9yIGluc3RhbGxh\n" +
            "dGlvbiIsIkFjY2VzcyB0byBmdW5jdGlvbnM6IFNjYW4gYW5kIFNlYXJjaCIsIlN1cHBvcnRlZCBy\n" +
            "ZWdpb246IFVuaXRlZCBLaW5nZG9tIiwiU3VwcG9ydGVkIGxhbmd1YWdlOiBFbmdsaXNoIl19LHsi\n" +
            "cHJvZHVjdENvZGUiOiJjcmF3bGVyLXd3dyIsInByaWNlIjpudWxsLCJjdXJyZW5jeSI6IkdCUCIs\n" +
            "InJlZ2lvbiI6IkdCIiwic3RhdHVzIjoiQVZBSUxBQkxFIiwiaWNvbiI6IldXVyIsInNob3J0RGVz\n" +
            "Y3JpcHRpb24iOiJPbmxpbmUgdG9vbCBmb3IgdmVyaWZ5aW5nIHRoZSBvcmdhbml6YXRpb24ncyB3\n" +
            "ZWJzaXRlIiwiZmVhdHVyZUludHJvIjoiQ29udGFpbnM6IiwiZmVhdHVyZXMiOlsiQWNjZXNzIHRv\n" +
            "IHRoZSB3ZWIgYXBwbGljYXRpb24iLCJUaGUgZnVuY3Rpb24gb2YgbW9uaXRvcmluZyB0aGUgY29u\n" +
            "dGVudCBvZiB0aGUgd2Vic2l0ZSBhbmQgZG9jdW1lbnRzIHB1Ymxpc2hlZCBvbiBpdCBpbiB0ZXJt\n" +
            "cyBvZiBtYWtpbmcgcGVyc29uYWwgZGF0YSBwdWJsaWMiLCJUaGUgZnVuY3Rpb24gb2Ygc2VhcmNo\n" +
            "aW5nIGZvciBzZWxlY3RlZCB0eXBlcyBvZiBkb2N1bWVudHMiLCJUaGUgZnVuY3Rpb24gb2Ygc2Vh\n" +
            "cmNoaW5nIGZvciBpbmZvcm1hdGlvbiBhYm91dCBhIGdpdmVuIHBlcnNvbiIsIlBlcmlvZGljIHJl\n" +
            "cG9ydGluZyBzZXJ2aWNlIiwiU3VwcG9ydGVkIHJlZ2lvbjogVW5pdGVkIEtpbmdkb20iLCJTdXBw\n" +
            "b3J0ZWQgbGFuZ3VhZ2U6IEVuZ2xpc2giXX0seyJwcm9kdWN0Q29kZSI6Imd1YXJkLXN0YW5kYXJk\n" +
            "IiwicHJpY2UiOm51bGwsImN1cnJlbmN5IjoiVVNEIiwicmVnaW9uIjoiVVMiLCJzdGF0dXMiOiJB\n" +
            "VkFJTEFCTEUiLCJpY29uIjoiT0ZGSUNFIiwic2hvcnREZXNjcmlwdGlvbiI6Ik1hbmFnZW1lbnQg\n" +
            "YW5kIHByb3RlY3Rpb24gb2YgcGVyc29uYWwgZGF0YSBpbiBzbWFsbCBhbmQgbWVkaXVtLXNpemVk\n" +
            "IG9yZ2FuaXphdGlvbnMiLCJmZWF0dXJlSW50cm8iOiJDb250YWluczoiLCJmZWF0dXJlcyI6WyJT\n" +
            "Y2FubmVyIGFwcGxpY2F0aW9uIiwiQWRtaW5pc3RyYXRpb24gcGFuZWwgZm9yIG1hbmFnaW5nIHVz\n" +
            "ZXJzIGFuZCB0YXNrcyIsIkFjY2VzcyB0byBmdW5jdGlvbnM6IFNjYW4gYW5kIFNlYXJjaCIsIlN1\n" +
            "cHBvcnQgZm9yIGNvbXB1dGVycyBhbmQgZS1tYWlscyIsIlN1cHBvcnRlZCByZWdpb246IFVuaXRl\n" +
            "ZCBTdGF0ZXMiLCJTdXBwb3J0ZWQgbGFuZ3VhZ2U6IEVuZ2xpc2giXX0seyJwcm9kdWN0Q29kZSI6\n" +
            "Imd1YXJkLWVudGVycHJpc2UiLCJwcmljZSI6bnVsbCwiY3VycmVuY3kiOiJVU0QiLCJyZWdpb24i\n" +
            "OiJVUyIsInN0YXR1cyI6IkFWQUlMQUJMRSIsImljb24iOiJDT01QQU5ZIiwic2hvcnREZXNjcmlw\n" +
            "dGlvbiI6Ik1hbmFnZW1lbnQgYW5kIHByb3RlY3Rpb24gb2YgcGVyc29uYWwgZGF0YSBpbiBsYXJn\n" +
            "ZSBvcmdhbml6YXRpb25zIiwiZmVhdHVyZUludHJvIjoiSW5jbHVkZXMgZXZlcnl0aGluZyB0aGF0\n" +
            "IHRoZSAqKlNUQU5EQVJEKiogbGljZW5zZSBpbmNsdWRlcywgcGx1czoiLCJmZWF0dXJlcyI6WyJZ\n" +
            "b3Ugd2lsbCBlbnN1cmUgY29tcGxpYW5jZSB3aXRoIEdEUFIgcmVxdWlyZW1lbnRzIiwiSW5kaXZp\n" +
            "ZHVhbCBtb2RpZmljYXRpb25zIHBvc3NpYmxlIiwiU3VwcG9ydCBmb3IgY2xvdWQgcmVzb3VyY2Vz\n" +
            "IGFuZCBkYXRhYmFzZXMiLCJTdXBwb3J0ZWQgcmVnaW9uOiBVbml0ZWQgU3RhdGVzIiwiU3VwcG9y\n" +
            "dGVkIGxhbmd1YWdlOiBFbmdsaXNoIl19LHsicHJvZHVjdENvZGUiOiJzY2FubmVyLXBlbmRyaXZl\n" +
            "IiwicHJpY2UiOm51bGwsImN1cnJlbmN5IjoiVVNEIiwicmVnaW9uIjoiVVMiLCJzdGF0dXMiOiJB\n" +
            "VkFJTEFCTEUiLCJpY29uIjoiRFJJVkUiLCJzaG9ydERlc2NyaXB0aW9uIjoiUG9ydGFibGUgdG9v\n" +
            "bCBmb3IgcGVyc29uYWwgY29tcHV0ZXIgdmVyaWZpY2F0aW9uIiwiZmVhdHVyZUludHJvIjoiQ29u\n" +
            "dGFpbnM6IiwiZmVhdHVyZXMiOlsiQSBzY2FubmVyIGFwcGxpY2F0aW9uIHRvIGJlIGluc3RhbGxl\n" +
            "ZCBvbiBhIHBlbiBkcml2ZSB0aGF0IGNhbiBiZSBydW4gb24gYW55IGNvbXB1dGVyIHdpdGhvdXQg\n" +
            "dGhlIG5lZWQgZm9yIGluc3RhbGxhdGlvbiIsIkFjY2VzcyB0byBmdW5jdGlvbnM6IFNjYW4gYW5k\n" +
            "IFNlYXJjaCIsIlN1cHBvcnRlZCByZWdpb246IFVuaXRlZCBTdGF0ZXMiLCJTdXBwb3J0ZWQgbGFu\n" +
            "Z3VhZ2U6IEVuZ2xpc2giXX0seyJwcm9kdWN0Q29kZSI6ImNyYXdsZXItd3d3IiwicHJpY2UiOm51\n" +
            "bGwsImN1cnJlbmN5IjoiVVNEIiwicmVnaW9uIjoiVVMiLCJzdGF0dXMiOiJBVkFJTEFCTEUiLCJp\n" +
            "Y29uIjoiV1dXIiwic2hvcnREZXNjcmlwdGlvbiI6Ik9ubGluZSB0b29sIGZvciB2ZXJpZnlpbmcg\n" +
            "dGhlIG9yZ2FuaXphdGlvbidzIHdlYnNpdGUiLCJmZWF0dXJlSW50cm8iOiJDb250YWluczoiLCJm\n" +
            "ZWF0dXJlcyI6WyJBY2Nlc3MgdG8gdGhlIHdlYiBhcHBsaWNhdGlvbiIsIlRoZSBmdW5jdGlvbiBv\n" +
            "ZiBtb25pdG9yaW5nIHRoZSBjb250ZW50IG9mIHRoZSB3ZWJzaXRlIGFuZCBkb2N1bWVudHMgcHVi\n" +
            "bGlzaGVkIG9uIGl0IGluIHRlcm1zIG9mIG1ha2luZyBwZXJzb25hbCBkYXRhIHB1YmxpYyIsIlRo\n" +
            "ZSBmdW5jdGlvbiBvZiBzZWFyY2hpbmcgZm9yIHNlbGVjdGVkIHR5cGVzIG9mIGRvY3VtZW50cyIs\n" +
            "IlRoZSBmdW5jdGlvbiBvZiBzZWFyY2hpbmcgZm9yIGluZm9ybWF0aW9uIGFib3V0IGEgZ2l2ZW4g\n" +
            "cGVyc29uIiwiUGVyaW9kaWMgcmVwb3J0aW5nIHNlcnZpY2UiLCJTdXBwb3J0ZWQgcmVnaW9uOiBV\n" +
            "bml0ZWQgU3RhdGVzIiwiU3VwcG9ydGVkIGxhbmd1YWdlOiBFbmdsaXNoIl19XX0sInNpZ25hdHVy\n" +
            "ZSI6ImR6cnhGM2JZODNrSVRlYVo0LzNxVlJ4Tm0ySFlwUkRML3dEeWxHYlBJblZJRzFRbERrWEM4\n" +
            "ZUlVcEFWa0NVeGt0a0RVeTNPWCtlNnpsMGI4dWtmb00vbHJ0YjZNZWtVWm1IWWU1dXRrYnpQaEZM\n" +
            "U0NZZUN6ZmordDN1TVBLMVZyV0RadG9SbFQvK1laekF5aTJ3Z0RSL3Z6SW9udXlmQ09RRFJYSXA2\n" +
            "dEhqZVI1MzhsUitCdmJrWjdsampqcDNDM2dWS2VjaFhPempuWktvSktvTlo5OGd6NzRuRkpTa2NP\n" +
            "MDhoUEd0YlhZbDVub2NSNy9lYURaTHpJQ2FXZUJBVnNxUmlqdmsrSmRFV0ZMME5JNTFHbU0yNlNF\n" +
            "dVJNaG5uOGFCdEc2OFlQMFUyTDl6ZlYxa0V3ZjM1ZzBtNWNsUSt2MlBSRjMwa0ZTdVVOakRmQmF0\n" +
            "endydz09In0=\n" +
            "-----END LICENSE-----";



    /**
     * Entry point that parses the stored licence and writes two lines to standard output: the
     * products, then the optional fields as JSON. None of the three declared checked exceptions is
     * caught here, so a failure in creating the validator, in parsing or in serializing goes
     * straight to the caller. Output written before the failure stays on the console, so a
     * serialization error still leaves the products line printed.
     */
    public static void printLicenseInfo(String[] args) throws LicenseValidationException, InvalidKeySpecException, JsonProcessingException {
        // A validator is obtained from the factory on each call and handed the complete text,
        // including both marker lines and every embedded line break. If either the factory call or
        // parseLicense throws, the method ends here with no output. The returned LicenseData is
        // the only source for both printed lines, so this call must succeed before any printing
        // can happen.
        LicenseData licenseData = LicenseValidatorFactory.create().parseLicense(licenseText);

        // Prints whatever getProducts returns through PrintStream.println(Object), which uses the
        // value's toString. The exact text therefore depends on the type the getter returns. A
        // null result prints the word null rather than throwing.
        System.out.println(licenseData.getProducts());


        // Serializes the additional-properties value with the shared mapper, so its layout follows
        // Jackson's default settings. As a worked case, an empty map becomes {} and a null value
        // becomes the text null. A value Jackson cannot serialize raises JsonProcessingException
        // here, after the products line has already been printed.
        String optionalFieldsJson = objectMapper.writeValueAsString(licenseData.getAdditionalProperties());
        // Prefixes the JSON with a fixed label so that the second output line can be told apart
        // from the products line above it. With no optional fields, the line reads Optional
        // fields: {}.
        System.out.println("Optional fields: " + optionalFieldsJson);
    }
}
