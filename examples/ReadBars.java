import java.io.File;
import java.lang.reflect.Field;
import java.util.Properties;
import javax.imageio.ImageIO;
import lorvitra.bars.BarCode;
import lorvitra.bars.BarReader;
import lorvitra.bars.ReadOptions;

/**
 * ReadBars IMAGE [WORD | NAME=VALUE]...
 *
 * Each WORD sets the boolean ReadOptions field of that name (code128, readEast, ...). NAME=VALUE
 * sets the int field NAME (scanInterval=2), or else puts NAME=VALUE into xOptions (threads=2).
 * Prints one line per code found: its symbology number and its text.
 */
public class ReadBars {
    public static void main(String[] args) throws Exception {
        ReadOptions options = new ReadOptions();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq < 0) {
                ReadOptions.class.getField(args[i]).setBoolean(options, true);
                continue;
            }
            String name = args[i].substring(0, eq), value = args[i].substring(eq + 1);
            Field field;
            try {
                field = ReadOptions.class.getField(name);
            } catch (NoSuchFieldException e) {
                if (options.xOptions == null)
                    options.xOptions = new Properties();
                options.xOptions.setProperty(name, value);
                continue;
            }
            field.setInt(options, Integer.parseInt(value));
        }
        try {
            for (BarCode code : new BarReader(ImageIO.read(new File(args[0]))).readBars(options))
                System.out.println(code.getSymbologyInt() + " " + code.getString());
        } catch (IllegalArgumentException e) {
            System.out.println(e.getMessage());
        }
    }
}
