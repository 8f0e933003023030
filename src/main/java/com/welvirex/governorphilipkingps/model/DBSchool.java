/*
 * Holds one school record, built from a database row, a JSON object or explicit values, and can
 * write part of it back out as JSON. The Cursor constructor reads columns by position 0 to 4 (id,
 * name, landscape URL, portrait URL, default flag), so any query feeding it must select them in
 * that order. The JSON constructor copies only the keys that are present and always sets the
 * default flag to false. toJSON writes the id, name and flag but not the load-screen URLs.
 */
package com.welvirex.governorphilipkingps.model;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class DBSchool
{
    private int schoolid;
    private String schoolname;
    private boolean isdefault;

    /**
     * Load-screen URLs start as empty strings; the three-argument constructor leaves them that
     * way.
     */
    private String loadscreenurl_portrait = "";
    private String loadscreenurl_lanscape = "";

    public DBSchool(int schoolid, String schoolname, boolean isdefault)
    {
        this.schoolid = schoolid;
        this.schoolname = schoolname;
        this.isdefault = isdefault;
    }

    public DBSchool(Cursor result)
    {
        int schoolid = result.getInt(0);
        String schoolname = result.getString(1);
        String loadlan = result.getString(2);
        String loadport = result.getString(3);
        int isdefault = result.getInt(4);

        // Only the exact stored value 1 counts as default; 0, 2 or any other integer gives false.
        boolean isdefaultvalue = false;
        if (isdefault == 1)
        {
            isdefaultvalue = true;
        }

        this.schoolid = schoolid;
        this.schoolname = schoolname;
        this.loadscreenurl_lanscape = loadlan;
        this.loadscreenurl_portrait = loadport;
        this.isdefault = isdefaultvalue;
    }

    public DBSchool(JSONObject jsonObject)
    {
        // A missing key leaves its field at its initial value: 0 for schoolid, null for schoolname
        // and empty strings for the URLs. A value that can't convert, such as "abc" for schoolid,
        // is printed and skipped, so construction never throws.
        if (jsonObject.has("schoolid"))
        {
            try
            {
                schoolid = jsonObject.getInt("schoolid");
            } catch (JSONException e)
            {
                System.out.println("JSONException: " + e.getMessage());
            }
        }

        if (jsonObject.has("schoolname"))
        {
            try
            {
                schoolname = jsonObject.getString("schoolname");
            } catch (JSONException e)
            {
                System.out.println("JSONException: " + e.getMessage());
            }
        }

        if (jsonObject.has("loadscreen_lan"))
        {
            try
            {
                loadscreenurl_lanscape = jsonObject.getString("loadscreen_lan");
            } catch (JSONException e)
            {
                System.out.println("JSONException: " + e.getMessage());
            }
        }

        if (jsonObject.has("loadscreen_port"))
        {
            try
            {
                loadscreenurl_portrait = jsonObject.getString("loadscreen_port");
            } catch (JSONException e)
            {
                System.out.println("JSONException: " + e.getMessage());
            }
        }

        // JSON input never sets the flag, even though toJSON writes "isdefault", so a round trip
        // through toJSON and back yields false.
        isdefault = false;
    }

    public String getLoadscreenurl_lanscape()
    {
        return loadscreenurl_lanscape;
    }

    public void setLoadscreenurl_lanscape(String loadscreenurl_lanscape)
    {
        this.loadscreenurl_lanscape = loadscreenurl_lanscape;
    }

    public String getLoadscreenurl_portrait()
    {
        return loadscreenurl_portrait;
    }

    public void setLoadscreenurl_portrait(String loadscreenurl_portrait)
    {
        this.loadscreenurl_portrait = loadscreenurl_portrait;
    }

    /**
     * Load-screen URLs are left out, so reading this output back through the JSON constructor
     * leaves both of them empty.
     */
    public JSONObject toJSON() throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("schoolid", schoolid);
        jsonObject.put("schoolname", schoolname);
        jsonObject.put("isdefault", isdefault);
        return jsonObject;
    }

    public int getSchoolid()
    {
        return schoolid;
    }

    public String getSchoolname()
    {
        return schoolname;
    }

    public boolean getIsdefault()
    {
        return isdefault;
    }
}
