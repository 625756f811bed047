/*
 * Reads, writes and stores a small JSON tree. parse skips leading blanks, then picks a node type
 * from the first character and calls its constructor. Each constructor consumes its own text from
 * a shared ParseReader and calls parse again for nested values. true, false and null map to three
 * shared singleton nodes, so null can be tested by identity. Each node writes itself back through
 * toJSON(StringBuilder), and the typed getters parse a node's text form with lenient helpers that
 * return 0 on bad input. load and save wrap the text in a per-byte XOR chain and use AdColony's
 * private files, adding a ".x" suffix to the name.
 */
package com.jirbo.adcolony;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class JSON
{
    /**
     * Reads the whole file in 1024-byte chunks through the shared static buffer until read returns
     * -1, then decodes the bytes.
     */
    public static JSObject load (String filename) throws IOException
    {
        InputStream in = AdColony.openPrivateInputFile (filename + ".x");
        // available() only sets the starting capacity; the byte stream grows as needed.
        ByteArrayOutputStream byte_out = new ByteArrayOutputStream (in.available ());
        for (int i = in.read (buffer,0,1024); i >= 0; i = in.read (buffer,0,1024))
            byte_out.write (buffer,0,i);
        byte[] data = byte_out.toByteArray ();
        in.close ();
        return load (data);
    }

    /**
     * Inverse of save(String): with plain "{}" (0x7b,0x7d) stored as 0xbe,0x06, the loop gives
     * 0xbe^0xc5=0x7b, then 0x06^0x7b=0x7d.
     */
    public static JSObject load (byte[] data) throws IOException
    {
        // each byte is XORed with the previous plain byte, starting from 0xc5
        int x = 0xc5;
        StringBuilder out = new StringBuilder (data.length);
        for (int i = 0; i < data.length; i++)
            out.append ((char) ((x = data[i] ^ x) & 0xFF));
        // Goes through parse(String), so malformed text yields null rather than an exception.
        return parse (out.toString ());
    }

    public static JSObject parse (InputStream in) throws IOException
    {
        return parse (new ParseReader (in));
    }
    
    /**
     * Only spaces and newlines are skipped here; the constructors also call consume_ws before
     * reading.
     */
    public static JSObject parse (ParseReader reader)
    {
        while (reader.consume (' ') || reader.consume ('\n'));
        
        switch (reader.peek ())
        {
            case '{': return new JSObject (reader);
            case '[': return new JSArray (reader);
            case '"': return new JSString (reader);
            // A leading '-' goes to JSNumber, which also recognises "-Infinity".
            case '-':
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9': return new JSNumber (reader);
            case 't': reader.must_consume ("true");  return JSTrue;
            // NaN and Infinity are accepted as double values, beyond what standard JSON allows.
            case 'N': reader.must_consume ("NaN");  return new JSNumber ("NaN",true);
            case 'I': reader.must_consume ("Infinity");  return new JSNumber ("Infinity",true);
            case 'f': reader.must_consume ("false"); return JSFalse;
            case 'n': reader.must_consume ("null");  return JSNull;
        }

        throw new RuntimeException ("Unrecognized JSON notation: (char) " + (int) reader.peek ());
    }


    /**
     * The singletons must exist before any parse or set runs, because set and isNull compare
     * against these exact instances.
     */
    static 
    {
        JSTrue = new JSTrueType ();
        JSFalse = new JSFalseType ();
        JSNull = new JSNullType ();
    }
    static JSObject JSTrue, JSFalse, JSNull;
    /**
     * Scratch buffer reused by every load(String) call.
     */
    static byte buffer[] = new byte [1024];
    
    static boolean is_digit (char c)
    {
        return c >= '0' && c <= '9';
    }

    /**
     * Any RuntimeException from the parser is logged together with the input and turned into a
     * null result, so callers must check for null.
     */
    public static JSObject parse (String json)
    {
        JSObject result = null;
        try
        {
            result = parse (new ParseReader (json));
        }
        catch (RuntimeException e)
        {
            AdColony.logError ("Malformed JSON:" + json);
            e.printStackTrace ();
        }

        return result;
    }
    
    /**
     * Unparsable text gives 0, so parseDouble("abc") returns 0.0.
     */
    static double parseDouble (String value)
    {
        double result = 0;
        try
        {
            result = Double.parseDouble (value);
        }
        catch (NumberFormatException e) {}
        return result;
    }
    
    /**
     * Unparsable text gives 0; parseInt("12.5") returns 0.
     */
    static int parseInt (String value)
    {
        int result = 0;
        try
        {
            result = Integer.parseInt (value);
        }
        catch (NumberFormatException e) {}
        return result;
    }
    
    /**
     * Unparsable or out-of-range text gives 0; parseLong("1e3") returns 0.
     */
    static long parseLong (String value)
    {
        long result = 0;
        try
        {
            result = Long.parseLong (value);
        }
        catch (NumberFormatException e) {}
        return result;
    }
    

    /**
     * The numeric getters work on toString(), which here is "null", so a null member reads as 0.
     */
    static class JSNullType extends JSObject
    {
        boolean  toBoolean ()          {return false;}
        void toJSON (StringBuilder sb) {sb.append ("null");}
    }

    static class JSTrueType extends JSObject
    {
        boolean toBoolean ()           {return true;}
        void toJSON (StringBuilder sb) {sb.append ("true");}
    }

    static class JSFalseType extends JSObject
    {
        boolean toBoolean ()           {return false;}
        void toJSON (StringBuilder sb) {sb.append ("false");}
    }
    
    /**
     * Emits exactly `digits` hex digits, most significant first, and digits must be at least 1;
     * toHexString(0xe9,4) gives "00e9".
     */
    static String toHexString (int x, int digits) // called by JSString.toJSON
    {
        int v = (x & 0xF);
        String hex;
        if (v < 10)
            hex = "" + v;
        else
            hex = "" + (char) (v - 10 + 'a');
        // Higher nibbles are prepended by recursing on x shifted right by 4; any bits above
        // digits*4 are dropped.
        if (digits != 1)
            hex = toHexString (x>>>4,digits-1) + hex;
        return hex;
    }
    
    /**
     * Base node, used directly for JSON objects, with members kept in a HashMap. Iteration and
     * output follow HashMap order, not input order.
     */
    public static class JSObject implements Iterable<JSObject>
    {
        public Iterator<JSObject> iterator ()
        {
            return properties.values ().iterator ();
        }

        public Iterable<String> keys ()
        {
            return properties.keySet ();
        }

        HashMap<String,JSObject> properties = new HashMap<String,JSObject> ();
    
        void remove (String key)
        {
            if (contains (key))
                properties.remove (key);
        }

        /**
         * Presence means a non-null value; since set stores JSNull for null, a key set to null
         * still counts as present.
         */
        boolean contains (String key)
        {
            return properties.get (key) != null;
        }

        JSObject ()
        {
        }

        JSObject (String str)
        {
            this (new ParseReader (str));
        }

        /**
         * Keys may be quoted strings or bare identifiers made of a letter or underscore followed
         * by letters, digits or underscores, so {a_1:2} is accepted.
         */
        JSObject (ParseReader reader)
        {
            reader.consume_ws ();
            reader.must_consume ('{');
            reader.consume_ws ();
            if (reader.consume ('}'))
                return;

            // The first member needs no comma; after each member a comma continues the loop, and
            // anything else must be '}'. With {a:1,} the loop reads '}' as a key and throws
            // "Letter or underscore expected."
            for (boolean first = true; first || reader.consume (','); first = false)
            {
                reader.consume_ws ();
                String name;
                if (reader.peek () == '"')
                    name = new JSString (reader).value;
                else
                {
                    StringBuilder sb = new StringBuilder ();
                    char c = reader.read ();
                    if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_')
                        sb.append (c);
                    else
                        throw new RuntimeException ("Letter or underscore expected.");
                    for (c = reader.peek (); (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || (c == '_'); c = reader.peek ())
                        sb.append (reader.read ());
                    name = sb.toString ();
                }
                reader.consume_ws ();
                reader.must_consume (':');
                reader.consume_ws ();
                // A repeated key replaces the earlier value through HashMap.put.
                set (name, parse (reader));
                reader.consume_ws ();
            }
            reader.must_consume ('}');
        }

        /**
         * Gives JSON text here, but JSString overrides this to return its raw value, so getString
         * returns unquoted text only for strings.
         */
        public String toString ()
        {
            StringBuilder b = new StringBuilder ();
            toJSON (b);
            return b.toString ();
        }

        String toJSON ()
        {
            StringBuilder b = new StringBuilder ();
            toJSON (b);
            return b.toString ();
        }

        void toJSON (StringBuilder b)
        {
            b.append ('{');
            boolean first = true;
            for (String key : properties.keySet ())
            {
                if (first)
                    first = false;
                else
                    b.append (',');

                // Keys are escaped through JSString so quotes and control characters stay valid
                // JSON.
                new JSString (key).toJSON (b);
                b.append (':');
                properties.get (key).toJSON (b);
            }
            b.append ('}');
        }

        /**
         * Any object or array counts as true, even when empty.
         */
        boolean toBoolean ()
        {
            return true;
        }

        /**
         * Parses the text form, so a JSString "3.5" gives 3.5 and an object such as "{}" gives 0.
         */
        double toDouble ()
        {
            return parseDouble (toString ());
        }

        /**
         * Truncates the long to int, so values beyond the int range wrap.
         */
        int toInt ()
        {
            return (int) toLong ();
        }

        long toLong ()
        {
            return parseLong (toString ());
        }

        int     count ()        {return properties.size ();}
        public boolean isNull() {return this==JSNull;}

        /**
         * Writes one line of JSON followed by a line separator using the platform default charset,
         * and leaves the stream open.
         */
        public void save (OutputStream data_out) throws IOException
        {
            PrintStream print = new PrintStream (data_out);
            print.println (toJSON ());
            print.flush ();
        }

        /**
         * Builds the whole text in memory first, then encodes it in place before writing it to the
         * ".x" file.
         */
        public void save (String filename) throws IOException
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream ();
            save (out);

            byte[] data = out.toByteArray ();
            // each byte is XORed with the previous plain byte, starting from 0xc5
            int x = 0xc5;
            for (int i = 0; i < data.length; i++)
            {
                byte b = data[i];
                data[i] = (byte) (b ^ x);
                // The chain key is the plain byte b, not the encoded one, which is what lets load
                // undo it by XORing with the previously decoded byte.
                x = b;
            }
            
            FileOutputStream file_out = AdColony.openPrivateOutputFile (filename + ".x");
            file_out.write (data);
            file_out.close ();
        }

        
        /**
         * Depth-first search: a direct member wins, otherwise each child is searched in HashMap
         * order and the first hit is returned. Strings and numbers have no members, so they return
         * null.
         */
        JSObject find (String key)
        {
            JSObject result = properties.get (key);
            if (result == null)
                for (JSObject obj: properties.values ())
                    if (obj != null)
                    {
                        result = obj.find (key);
                        if (result != null)
                            return result;
                    }
            return result;
        }
        
        JSObject get (String key)
        {
            return properties.get (key);
        }
        
        /**
         * On a plain object an index is just a decimal key, so get(3) looks up "3".
         */
        JSObject get (int index)
        {
            return get (""+index);
        }
        
        /**
         * These need the key to exist: a missing key makes get return null and the conversion call
         * then throws NullPointerException.
         */
        double  getDouble  (String key)          {return get (key).toDouble ();}
        int     getInt     (String key)          {return get (key).toInt    ();}
        long    getLong    (String key)          {return get (key).toLong   ();}
        boolean getBoolean (String key)          {return get (key).toBoolean();}
        String  getString  (String key)          {return get (key).toString ();}
        
        /**
         * A key holding JSNull counts as present, so getInt("k",5) returns 0 rather than 5.
         */
        double  getDouble  (String key, double         default_value) {return contains (key) ? getDouble  (key) : default_value;}
        int     getInt     (String key, int            default_value) {return contains (key) ? getInt     (key) : default_value;}
        long    getLong    (String key, long           default_value) {return contains (key) ? getLong    (key) : default_value;}
        boolean getBoolean (String key, boolean        default_value) {return contains (key) ? getBoolean (key) : default_value;}
        String  getString  (String key, String         default_value) {return contains (key) ? getString  (key) : default_value;}        
        
        /**
         * Storing JSNull instead of null keeps get from returning null for a present key.
         */
        void  set (String key, JSObject value)
        {
            if (value == null)
                value = JSNull;
            properties.put (key, value);
        }
        
        /**
         * Plain objects reject add; JSArray overrides these overloads to append.
         */
        JSArray  add (JSObject o)            {throw new RuntimeException ("JSObject::add() - not an array."); }
        JSArray  add (boolean value)         {throw new RuntimeException ("JSObject::add() - not an array."); }
        JSArray  add (String value)          {throw new RuntimeException ("JSObject::add() - not an array."); }
        JSArray  add (double value)          {throw new RuntimeException ("JSObject::add() - not an array."); }

        /**
         * JSArray overrides set(int, JSObject), so on arrays all of these index setters write into
         * the list.
         */
        void set (int index, JSObject o)           {set (""+index,o);}
        void set (int index, boolean value)        {if (value) set (index, JSTrue); else set (index, JSFalse);}
        void set (int index, String value)         {set (index, new JSString (value));}
        void set (int index, double value)         {set (index, new JSNumber (value));}
        void set (int index, long value)           {set (index, new JSNumber (value));}

        void  set (String key, boolean value)      {if (value) set (key, JSTrue); else set (key, JSFalse);}
        void  set (String key, String value)       {set (key, new JSString (value));}
        void  set (String key, double value)       {set (key, new JSNumber (value));}
        void  set (String key, long value)         {set (key, new JSNumber (value));}
    }

    /**
     * Elements live in the list data, while the inherited map still holds named or negative-index
     * entries. toJSON writes only the list, and count covers only the list.
     */
    static class JSArray extends JSObject
    {
        ArrayList<JSObject> data;
        
        JSArray ()
        {
            data = new ArrayList<JSObject> ();
        }

        JSArray (ParseReader reader)
        {
            data = new ArrayList<JSObject> ();
            reader.consume_ws ();
            reader.must_consume ('[');
            reader.consume_ws ();
            if (reader.consume (']'))
                return;

            // Same comma loop as in JSObject; [1,] fails because parse meets ']' where a value is
            // expected.
            for (boolean first = true; first || reader.consume (','); first = false)
            {
                reader.consume_ws ();
                add (parse (reader));
                reader.consume_ws ();
            }
            reader.must_consume (']');
        }

        JSArray (String str)
        {
            this (new ParseReader (str));
        }

        @Override
        public Iterator<JSObject> iterator ()
        {
            return data.iterator ();
        }

        @Override
        public Iterable<String> keys ()
        {
            // Sized for both named keys and the "0".."n-1" index keys appended after them.
            ArrayList<String> result = new ArrayList<String> (data.size () + properties.size ());
            int n = data.size ();
            for (String key : properties.keySet ())
                result.add (key);
            for (int i = 0; i < n; i++)
                result.add (""+i);
            return result;
        }
       
        void toJSON (StringBuilder b)
        {
            b.append ('[');
            boolean first = true;
            for (JSObject obj: data)
            {
                if (first)
                    first = false;
                else
                    b.append (',');
                
                obj.toJSON (b);
            }
            b.append (']');
        }

        void clear ()
        {
            data.clear();
        }
        
        int count ()
        {
            return data.size ();
        }
        
        /**
         * Searches the named entries first, then each list element in order.
         */
        JSObject find (String key)
        {
            JSObject result = super.find (key);
            if (result == null)
                for (JSObject obj: data)
                    if (obj != null)
                    {
                        result = obj.find (key);
                        if (result != null)
                            return result;
                    }
            return result;
        }
        
        /**
         * Named entries win; otherwise a key starting with a digit is used as an index, so "2"
         * returns data.get(2).
         */
        JSObject get (String key)
        {
            JSObject result = super.get (key);
            if (result == null)
                if (is_digit (key.charAt (0)))
                    result = get (parseInt (key));
            return result;
        }

        /**
         * A negative index is stored as a named key such as "-1"; an index at or past the end
         * throws from ArrayList.get.
         */
        JSObject get (int index)
        {
            if (index < 0)
                return get (""+index);
            else
                return data.get (index);
        }
       
        /**
         * An index outside the list returns default_string.
         */
        String getString(int index, String default_string)
        {
            if (index >= 0 && index < count ())
            {
                JSObject obj = data.get (index);
                if (obj != null)
                    default_string = obj.toString ();
            }
            return default_string;
        }

        /**
         * Keys starting with a digit go to the list, so set("3",v) on an empty array pads and
         * stores at index 3; "-1" and names go to the map.
         */
        void set (String key, JSObject value)
        {
            if (is_digit (key.charAt (0)))
                set (parseInt (key), value);
            else
                super.set (key, value);
        }
        
        void set (int index, JSObject value)
        {
            if (value == null)
                value = JSNull;
            if (index < 0)
                set (""+index, value);
            else
            {
                // Gaps up to index are filled with JSNull.
                while (data.size () <= index)
                    data.add (JSNull);
                // With size 1 and index 3, the loop appends three JSNull entries to reach size 4,
                // and the value then replaces index 3.
                data.set (index, value);
            }
        }
        
        /**
         * Returns this so calls can be chained.
         */
        JSArray add (JSObject value)
        {
            if (value == null)
                value = JSNull;
            data.add (value);
            return this;
        }
        
        JSArray add (boolean value) {if (value) return add (JSTrue); else return add (JSFalse);}
        JSArray add (String value)  {return add (new JSString (value));}
        JSArray add (double value)  {return add (new JSNumber (value));}
    }

    static class JSString extends JSObject
    {
        String value;

        JSString (String x)
        {
            value = x;
        }

        /**
         * Reads characters until an unescaped quote. A backslash followed by a character outside
         * the listed escapes appends nothing, so both characters are dropped.
         */
        JSString (ParseReader reader)
        {
            StringBuilder sb = new StringBuilder ();
            reader.consume_ws ();
            reader.must_consume ('"');
            for (;;)
            {
                if (reader.consume ('"'))
                    break;
                char c = reader.read ();
                if (c == '\\')
                    switch (reader.read ())
                    {
                        case '"':  sb.append ('"');  break;
                        case '\\': sb.append ('\\'); break;
                        case '/':  sb.append ('/');  break;
                        case 'b':  sb.append ('\b'); break;
                        case 'f':  sb.append ('\f'); break;
                        case 'n':  sb.append ('\n'); break;
                        case 'r':  sb.append ('\r'); break;
                        case 't':  sb.append ('\t'); break;
                        case 'u':  sb.append ((char) ((Character.digit (reader.read (), 16) << 12) + 
                                                      (Character.digit (reader.read (), 16) <<  8) + 
                                                      (Character.digit (reader.read (), 16) <<  4) + 
                                                       Character.digit (reader.read (), 16))); break;
                    }
                else
                    sb.append (c);
            }
            value = sb.toString ();
        }

        public String toString ()
        {
            return value;
        }

        /**
         * Only "", "0" and "false" are false; any other text, such as "no", is true.
         */
        boolean toBoolean ()
        {
            return value.length () != 0 && !value.equals ("0") && !value.equals ("false");
        }

        void toJSON (StringBuilder b)
        {
            b.append ('"');
            for (int i = 0, n = value.length (); i < n; i++)
            {
                char c = value.charAt (i);
                switch (c)
                {
                    case '\\': b.append ("\\\\"); break;
                    case '"':  b.append ("\\\""); break;
                    // '/' is also escaped, as "\/", which JSON readers accept.
                    case '/':  b.append ("\\/");  break;
                    case '\b': b.append ("\\b");  break;
                    case '\f': b.append ("\\f");  break;
                    case '\n': b.append ("\\n");  break;
                    case '\r': b.append ("\\r");  break;
                    case '\t': b.append ("\\t");  break;
                    default:
                        if (c >= ' ' && c <= '~')
                            b.append (c);
                        else
                            b.append ("\\u" + toHexString (c, 4));
                        break;
                }
            }
            b.append ('"');
        }
    }

    /**
     * Keeps the number as its text; is_double marks a fraction, an exponent, NaN or Infinity, and
     * decides how toLong converts it.
     */
    public static class JSNumber extends JSObject
    {
        String  value;
        boolean is_double;

        JSNumber (long x)
        {
            value = (x + "");
        }

        /**
         * Uses Java's double formatting, so 1.0 is stored as "1.0".
         */
        JSNumber (double x)
        {
            value = (x + "");
            is_double = true;
        }

        JSNumber (ParseReader reader)
        {
            StringBuilder sb = new StringBuilder ();
            reader.consume_ws ();
            if (reader.consume ('-'))
            {
                if (reader.consume ("Infinity"))
                {
                    is_double = true;
                    value = "-Infinity";
                    return;
                }
                sb.append ('-');
            }
            while (is_digit (reader.peek ()))
                sb.append (reader.read ());
            if (reader.consume ('.'))
            {
                is_double = true;
                sb.append ('.');
                while (is_digit (reader.peek ()))
                    sb.append (reader.read ());
            }
            // 'E' is normalised to 'e', so "-12.5E+3" is stored as "-12.5e+3" with is_double set.
            if (reader.consume ('e') || reader.consume ('E'))
            {
                is_double = true;
                sb.append ('e');
                if (reader.consume ('-'))
                    sb.append ('-');
                else if (reader.consume ('+'))
                    sb.append ('+');
                while (is_digit (reader.peek ()))
                    sb.append (reader.read ());
            }
            value = sb.toString ();
        }
        JSNumber (String str, boolean is_double)
        {
            value = str;
            this.is_double = is_double;
        }
        
        /**
         * Double text is parsed and then truncated, so "2.9" gives 2 and "1e3" gives 1000. Integer
         * text goes through parseLong, so digits beyond the long range give 0.
         */
        long toLong ()
        {
            if (is_double)
                return (long) toDouble ();
            return super.toLong ();
        }

        boolean toBoolean ()
        {
            // NaN compares unequal to 0, so "NaN" is true.
            return toDouble () != 0;
        }

        void toJSON (StringBuilder b)
        {
            // Writes the stored text unchanged, so NaN and Infinity come out as bare words.
            b.append (value);
        }

    }
}
