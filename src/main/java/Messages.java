/*
 * Holds the localized message table as a lazily created singleton that is loaded from a classpath
 * text resource. readResource reads the bytes, and splitLines keeps each non-empty line as one
 * message, indexed by position. format copies a message and replaces %n placeholders with
 * arguments, while get and formatInts wrap it. setLocale checks that the requested resource
 * exists, records its path statically and reloads the strings into the existing instance.
 */
import java.io.IOException;
import java.io.InputStream;

/**
 * Localized message table loaded from a line-based text resource.
 */
public final class Messages {

    /**
     * Set by setLocale; once set, loadDefault uses it instead of the en-US resource.
     */
    private static String localePath = null;
    private static String fallbackLocale = null;



    /**
     * Index is the message id, that is, the position among the resource's non-empty lines, since
     * blank lines are dropped.
     */
    private String[] strings;

    private static Messages instance = null;


    private Messages(String[] data) {
        strings = data;
    }

    /**
     * Returns message {@code id}, replacing {@code %n} with {@code args[n]};
     * a backslash escapes the following character.
     */
    public final String format(int id, Object[] args)     {
        String text = null;

        // An out-of-range id or a null entry yields null rather than an exception.
        if(id >= 0 && id < strings.length) {
            text = strings[id];
            if(text == null) {
                return null;
            }

        } else {
            return null;
        }

        StringBuffer builder = new StringBuffer();
        for(int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if(ch == '\\') {
                // ++i skips the backslash so the next character is copied literally, e.g. "\%"
                // gives "%".
                builder.append(text.charAt(++i));

            } else if(ch == '%') {
                StringBuffer digits = new StringBuffer();
                // Reads all consecutive digits, advancing i with j; for "%12x", 12 is read and i
                // stops on '2', so the outer loop resumes at 'x'.
                for(int j = i + 1; j < text.length()
                                   && Character.isDigit(ch = text.charAt(j))
                                   ; j++, i++) {
                    digits.append(ch);
                }
                int argIndex = Integer.parseInt(digits.toString());
                // Messages read through get pass no arguments, so their text must contain no
                // unescaped %.
                if(args == null) {
                    throw new ArrayIndexOutOfBoundsException();
                }
                // An index beyond args throws ArrayIndexOutOfBoundsException.
                builder.append(args[argIndex]);

            } else {
                builder.append(ch);
            }
        }

        return builder.toString();
    }

    public final String get(int id) {
        return format(id, null);
    }

    public final String formatInts(int id,
                                   int[] args)
        {
            Object[] boxed = null;

            // Null args stays null, so formatInts(id, null) behaves like get.
            if(args != null) {
                boxed = new Object[args.length];
                for(int i = 0; i < args.length; i++) {
                    boxed[i] = new Integer(args[i]);
                }
            }
            return format(id, boxed);
    }

    public static Messages getInstance() {
        if(instance == null) {
            instance = loadDefault();
        }

        return instance;
    }

    private static Messages loadDefault()
    {
        String path;

        path = localePath;
        try {
            if(path == null) {
                path = resourcePath("en-US")
                         .replace('_', '-');
            }

            String resText;

            resText = readResource(path, null);
            String[] lines;

            lines = splitLines(resText, 0, 0);
            return new Messages(lines);

        } catch(IOException f) {
            // A missing resource surfaces as an unchecked exception from getInstance or setLocale.
            throw new RuntimeException();
        }
    }

    /**
     * Splits the input into its non-empty lines, recursing once per line.
     */
    private static final String[] splitLines(String input,
                                             int pos,
                                             int len)
    {
        // The base case allocates an array sized by the non-empty lines counted on the way down,
        // and each frame fills its slot while unwinding; "a\n\nb" counts 2, then fills [1]="b" and
        // [0]="a".
        if(pos >= input.length()) {
            return new String[len];
        }
        char ch;
        int lineLen = 0;
        char prevCh = '\0';

        for(int j = pos;
            j < input.length() && (ch = input.charAt(j)) != '\n';
            j++) {
            prevCh = ch;
            lineLen++;
        }
        int trueLen = lineLen;

        // A trailing CR is dropped so CRLF files give the same strings, but lineLen still counts
        // it so the next position skips both characters.
        if(prevCh == '\r') {
            trueLen--;
        }
        if(trueLen > 0) {
            len++;
        }
        String[] arr = splitLines(input, pos + lineLen + 1, len);
        if(trueLen > 0) {
            arr[len - 1] = input.substring(pos, pos + trueLen).intern();
        }

        return arr;
    }


    private static String readResource(String fileName, String encoding) throws IOException    {
        InputStream stream;

        if((stream = Messages.class
            .getResourceAsStream(fileName)) == null) {
            throw new IOException();
        }
        // readStream also closes the stream, so this second close ignores any error.
        String s = readStream(stream, encoding);
        try {
            stream.close();
        } catch(IOException e) {
                ;
        }

        return s;
    }

    /**
     * Reads the stream up to its end or the first zero byte.
     */
    private static String readStream(InputStream stream,
                                     String encoding) throws IOException
        {
            // Starts at 1024 bytes and grows by 512 whenever full, copying the old contents.
            byte[] data = new byte[1024];
            int i;
            int count = 0;

            while((i = stream.read()) > 0) {

                if(count >= data.length) {
                    byte[] temp = new byte[data.length + 512];

                    System.arraycopy(data, 0, temp, 0, data.length);
                    data = temp;
                }

                data[count++] = (byte)i;
            }

            stream.close();
            // A null encoding uses the platform default charset.
            if(encoding == null)
                return new String(data, 0, count);
            else
                return new String(data, 0, count, encoding);
    }

    private static String resourcePath(String name) {
        // For "en-US" this builds "/zc-en-US.txt"; the leading slash resolves it from the
        // classpath root.
        return new StringBuffer().append("/").append("zc")
                                        .append('-').append(name).append(".txt")
                                                               .toString();
    }

    public final void setLocale(String name)      {
        InputStream check;
        // The check runs before any state changes, so an unknown locale leaves the current strings
        // intact.
        if((check = Messages.class
               .getResourceAsStream(resourcePath(name)))
           != null) {
            try {
                check.close();
            } catch(IOException e) {
            }
            localePath = resourcePath(name);
            // Updates this instance in place so existing references to the singleton see the new
            // locale.
            this.strings = loadDefault().strings;
        } else {
            throw new IllegalArgumentException();
        }
    }

}
