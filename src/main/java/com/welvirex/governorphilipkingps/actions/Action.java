/*
 * Maps method-name strings to a fixed set of actions. `fromString` searches `values()` in order,
 * ignoring case, and returns null for a null or unknown name.
 */
package com.welvirex.governorphilipkingps.actions;

public enum Action {

    SignaturePanel("signaturepanel"),
    OpenDocument("opendocument"),
    OpenURL("openURL"),
    PopupURL("popupurl"),
    SendSMS("sendSMS"),
    AddToCalendar("addtocalendar"),
    CallSchool("callschool"),
    EmailSchool("emailschool"),
    VisitWebsite("visitwebsite"),
    LikeFacebook("likefacebook"),
    SendPhoto("sendphoto"),
    /**
     * The lookup goes by this string, so "selectschool" yields `SwitchSchools`.
     */
    SwitchSchools("selectschool"),
    GetSchoolsList("getSchoolsList"),
    Addschool("addschool"),
    RemoveSchool("removeschool"),
    CanGoBackChanged("cangoback_changed"),
    HtmlReady("htmlready"),
    OpenHtmlPage("openhtmlpage"),
    RefreshApp("refreshapp"),
    Alert("alert"),
    ShareApp("shareapp"),
    OpenMap("openMAP");

    private String methodName;

    Action(String methodName) {
        this.methodName = methodName;
    }

    public String getMethodName() {
        return methodName;
    }

    public static Action fromString(String methodName) {
        if(methodName != null) {
            for(Action action : Action.values()) {
                // Ignoring case lets "OPENURL" or "openurl" both match `OpenURL`.
                if(methodName.equalsIgnoreCase(action.methodName)) {
                    return action;
                }
            }
        }
        return null;
    }

}
