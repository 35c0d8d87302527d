/*
 * Holds one in-memory file as a base name, an optional extension and its bytes, plus an untyped
 * tag. Names are split at the last dot on construction and joined again by getFileName. getKey
 * puts "res|" in front of that file name, which is the form nameFromKey strips back to a base
 * name.
 */
package app.watchface2;

import java.util.UUID;

public class Resource
{
    private String baseName;
    private String extension;
    private byte[] data;
    private Object tag;

    /**
     * Copies the name parts and the same data array reference; the tag is not copied.
     */
    public Resource(Resource source)
    {
        this.baseName = source.baseName;
        this.extension = source.extension;
        this.data = source.data;
    }

    public Resource(String extension)
    {
        // baseName stays null here, so getFileName yields "null.<ext>" until assignUniqueBaseName
        // sets one.
        this.extension = extension;
    }

    public Resource(String fileName, byte[] data)
    {
        // Splits at the last dot: "a.b.png" gives base "a.b" and extension "png". With no dot the
        // extension stays null and getExtension reads it as "dat".
        int fileNameEnd = fileName.lastIndexOf(".");
        if (fileNameEnd >= 0)
        {
            this.baseName = fileName.substring(0, fileNameEnd);
            this.extension = fileName.substring(this.baseName.length() + 1);
        }
        else
        {
            this.baseName = fileName;
        }

        this.data = data;
    }

    public static String nameFromKey(String fileResKey)
    {
        if (isResourceKey(fileResKey))
        {
            // Drops the four-character "res|" prefix, then cuts at the last dot, so "res|icon.png"
            // gives "icon".
            String fileName = fileResKey.substring(4);
            int posExtension = fileName.lastIndexOf(".");
            return fileName.substring(0, posExtension);
        }
        return "";
    }

    public static boolean isResourceKey(String key)
    {
        return key.startsWith("res|");
    }

    public Object getTag()
    {
        return tag;
    }

    public void setTag(Object tag)
    {
        this.tag = tag;
    }

    public void assignUniqueBaseName(String bindingName)
    {
        // Hyphens are removed from the binding name, so the first hyphen marks where the UUID
        // starts, e.g. "my-clock" becomes "myclock-" followed by a random UUID.
        this.baseName = bindingName.replace("-", "") + "-" + UUID.randomUUID().toString();
    }

    public void setData(byte[] data)
    {
        this.data = data;
    }

    public byte[] getData()
    {
        return this.data;
    }

    public String getKey()
    {
        return "res|" + this.getFileName();
    }

    public String getExtension()
    {
        return this.extension == null ? "dat" : this.extension;
    }

    public String getFileName()
    {
        return String.format("%s.%s", getBaseName(), getExtension());
    }

    public String getBaseName()
    {
        return this.baseName;
    }

    public void clear()
    {
        this.baseName = null;
        this.extension = null;
        this.data = null;
        this.tag = null;
    }
}
