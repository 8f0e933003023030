/*
 * Stores and reads school records in the local SQLite table "schools" through a
 * WelvirexOpenHelper. The constructor opens one writable and one readable handle, and every method
 * reuses them. The query methods map cursor rows to DBSchool objects, and the write methods change
 * rows directly. The isdefault column marks the default school: setDefaultSchool moves the flag,
 * and removeSchool never deletes a flagged row.
 */
package com.welvirex.governorphilipkingps.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.welvirex.governorphilipkingps.model.DBSchool;

public class WelvirexStorageManager
{
    private WelvirexOpenHelper dbhelper;
    private SQLiteDatabase writeable;
    private SQLiteDatabase readable;
    private Context context;

    /**
     * Opening both handles here means any database open or upgrade failure surfaces when this
     * object is constructed.
     */
    public WelvirexStorageManager(Context context)
    {
        this.context = context;
        dbhelper = new WelvirexOpenHelper(context);
        writeable = dbhelper.getWritableDatabase();
        readable = dbhelper.getReadableDatabase();
    }

    /**
     * Deletes every school row, including the default, so getdefaultSchool returns null
     * afterwards.
     */
    public void resetAppData()
    {
        writeable.execSQL("DELETE FROM schools");
    }
    //############################################
    //MARK: DBSchools
    //############################################

    public DBSchool[] getSchools()
    {
        String[] columns = {"schoolid", "schoolname", "loadscreen_lan", "loadscreen_port", "isdefault"};

        Cursor result = readable.query("schools",
                columns,
                null,
                null,
                null,
                null,
                null,
                null);

        // The array length equals the cursor's row count, and each school is stored at its cursor
        // position, so with 3 rows the slots are 0, 1 and 2. An empty table gives an empty array,
        // because moveToFirst fails and the cursor is already after last.
        DBSchool[] schools = new DBSchool[result.getCount()];

        result.moveToFirst();
        while (result.isAfterLast() == false)
        {
            DBSchool school = new DBSchool(result);
            schools[result.getPosition()] = school;
            result.moveToNext();
        }

        return schools;
    }

    public DBSchool getSchoolWithId(int schoolid)
    {
        DBSchool school;

        String idstring = "" + schoolid;

        String[] columns = {"schoolid", "schoolname", "loadscreen_lan", "loadscreen_port", "isdefault"};

        Cursor result = readable.query("schools",
                columns,
                "schoolid=?",
                new String[]{idstring},
                null,
                null,
                null,
                null);


        // The method returns a school only when exactly one row matches; zero or several matches
        // both give null.
        if (result.getCount() == 1)
        {
            result.moveToFirst();
            school = new DBSchool(result);
        } else
        {
            school = null;
        }

        return school;
    }

    public DBSchool getdefaultSchool()
    {
        // Prints the handle, the cursor and every column name of the table to standard output
        // before the real query runs.
        System.out.println(readable.toString());
        Cursor allRows = readable.rawQuery("SELECT * FROM schools",null);
        System.out.println(allRows.toString());
        String columnNames[] = allRows.getColumnNames();
        for(String s : columnNames)
            System.out.println(s + ", ");
        String[] columns = {"schoolid", "schoolname", "loadscreen_lan", "loadscreen_port", "isdefault"};

        Cursor result = readable.query("schools",
                columns,
                "isdefault=1",
                null,
                null,
                null,
                null,
                null);

        DBSchool school;
        // When several rows carry isdefault=1, the first row the cursor returns is used.
        if (result.getCount() >= 1)
        {
            result.moveToFirst();
            school = new DBSchool(result);
        } else
        {
            school = null;
        }

        return school;
    }

    public void setDefaultSchool(DBSchool school)
    {
        // Clearing the old flag first leaves only the given school marked. If its id matches no
        // row, no default remains.
        writeable.execSQL("UPDATE schools SET isdefault = 0 WHERE isdefault = 1");
        // The id is concatenated into the SQL rather than bound. A null school throws a
        // NullPointerException here, after the old flag is already cleared.
        writeable.execSQL("UPDATE schools SET isdefault = 1 WHERE schoolid = " + school.getSchoolid());
    }

    public DBSchool addSchool(int schoolid, String schoolname, String loadlan, String loadport, boolean isdefault)
    {
        DBSchool school;

        ContentValues values = new ContentValues();
        values.put("schoolid", schoolid);
        values.put("schoolname", schoolname);
        values.put("loadscreen_lan", loadlan);
        values.put("loadscreen_port", loadport);
        values.put("isdefault", isdefault);

        try
        {
            // insertOrThrow raises SQLException on failure, for example a constraint violation,
            // and the catch turns that into a null return. The DBSchool is built only after the
            // row is written.
            writeable.insertOrThrow("schools", null, values);
            school = new DBSchool(schoolid, schoolname, isdefault);
            school.setLoadscreenurl_lanscape(loadlan);
            school.setLoadscreenurl_portrait(loadport);
        } catch (SQLException e)
        {
            System.out.println(e.getMessage());
            school = null;
        }

        return school;
    }

    public void removeSchool(DBSchool school)
    {
        try
        {
            // The isdefault = 0 condition makes this a no-op for the default school, and for an id
            // with no row.
            writeable.delete("schools", "isdefault = 0 AND schoolid = ?", new String[]{"" + school.getSchoolid()});
        } catch (SQLException e)
        {
            System.out.println(e.getMessage());
        }
    }
}
