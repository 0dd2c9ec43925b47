package mellevex.jsputil;

import com.calretro.rmisubstitute.param.RmiObjectFingerprint;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.io.StringWriter;
import java.io.Writer;
import java.security.MessageDigest;

/** Class used to uniquely identify an image, prevent caching of updated images the user has
 * previously seen */

class ObjectFingerPrint implements Serializable
{
    private static final long serialVersionUID = 1;

    /** constructor */
    ObjectFingerPrint(String sopiuid, String sopcluid, boolean is_image, String date, String time)
    {
        // Only sopiuid is required. Null date and time become empty strings so compareDates,
        // writeTo and toETag never meet null; sopcluid may stay null.
        if (null == sopiuid)
            throw new NullPointerException("sopiuid cannot be null");
        m_sopiuid = sopiuid;
        m_sopcluid = sopcluid;
        m_isImage = is_image;
        m_date = (null == date) ? "" : date;
        m_time = (null == time) ? "" : time;
    }

    /** constructor */
    ObjectFingerPrint(String sopiuid, String date, String time)
    {
        this(sopiuid, null, false, date, time);
    }

    /** compare date and time to another object fingerprint*/
    boolean compareDates(ObjectFingerPrint rhs)
    {
        // Compares only date and time, not the uid, so callers must already know both fingerprints
        // name the same object.
        if (!m_date.equals(rhs.m_date))
            return false;
        return m_time.equals(rhs.m_time);
    }

    /** returns SOP instance uniq identifier */
    String getSopIUID()
    {
        return m_sopiuid;
    }

        /** returns SOP class uniq identifier */
    String getSopClassUID()
    {
        return m_sopcluid;
    }


    /** returns is_image */
    boolean isImage()
    {
        return m_isImage;
    }

    /** gets date */
    String getDate()
    {
        return m_date;
    }

    /** gets time */
    String getTime()
    {
        return m_time;
    }

    /** writes object finger print to the writer. Format is "<SOPIUID|DATE|TIME>" */
    void writeTo(Writer out) throws IOException
    {
        out.write("<");
        out.write(m_sopiuid);
        out.write("|");
        out.write(m_date);
        out.write("|");
        out.write(m_time);
        out.write(">");
    }

    /** get ObjectFingerPrint in string form as written out by writeTo() */
    String getFingerPrint()
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append("<").append(m_sopiuid).append("|");
        buffer.append(m_date).append("|");
        buffer.append(m_time).append(">");
        return buffer.toString();
    }

    /**
     * Digests uid, date and time with no separators, in the platform default charset. sopcluid and
     * isImage do not change the digest.
     */
    void toETag(MessageDigest msgdig)
    {
        msgdig.update( m_sopiuid.getBytes());
        msgdig.update( m_date.getBytes());
        msgdig.update( m_time.getBytes());
    }

    @Override
    public String toString()
    {
        return getFingerPrint();
    }


    /** reads object fingerprint from reader. Format is <SOPIUID|DATE|TIME> */
    static ObjectFingerPrint readFrom(Reader reader, int expect_start) throws IOException
    {
        // The leading '<' is not consumed here, so the caller must already have read it or it ends
        // up in sopiuid. Reading "u|d|t>" with expect_start '>' gives uid "u", date "d", time "t".
        StringWriter[] bufs = new StringWriter[]
        { new StringWriter(64), new StringWriter(16), new StringWriter(16) };
        int idx = 0, ch;

        while (-1 != (ch = reader.read()) && ch != expect_start)
        {
            if (ch == '|')
            {
                // At most two separators: the third '|' makes idx 3 and is rejected.
                if (++idx > 2)
                    throw new StreamCorruptedException();
            }
            else
                bufs[idx].write(ch);
        }

        // End of stream before expect_start is an error, even if all three fields were read.
        if (ch == -1)
            throw new EOFException();

        // Missing fields come back as empty strings. The short constructor drops sopcluid and
        // isImage, so they do not survive a write/read round trip.
        return new ObjectFingerPrint(bufs[0].toString(), bufs[1].toString(), bufs[2].toString());
    }

    static ObjectFingerPrint fromRmi( RmiObjectFingerprint rmiFp)
    {
        return  new ObjectFingerPrint( rmiFp.m_sopiuid, rmiFp.m_sopcluid, rmiFp.m_isImage, rmiFp.m_date, rmiFp.m_time);
    }

    /** class variables
     */
    String m_sopiuid;
    String m_sopcluid;
    boolean m_isImage;
    String m_date;
    String m_time;
}
