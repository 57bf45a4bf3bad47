/*
 * Splits incoming text or bytes into records that start at ':' and end at a CR or LF. Each record
 * is split on '=' into a type and value for onReceive, or the whole record goes to onErrorData.
 * parseID turns a type and a hex string into an ID object.
 */
package rid.ptdevice;

public class TTFParser
{
    int _state;
    String _strBuff;

    public TTFParser()
    {
        clear();
    }

    public void clear()
    {
        _state = 0;
    }

    public void input(String rawData)
    {
        // Uses the platform default charset.
        byte[] bytes = rawData.getBytes();
        input(bytes, 0, bytes.length);
    }
    public void input(byte[] buffer, int offset, int length)
    {
        for (int i=offset; i<offset+length; i++)
        {
            // A ':' always restarts the record, dropping any unfinished text.
            if (buffer[i] == ':')
            {
                _state = 1;
                _strBuff = "";
            }
            else if (_state == 1)
            {
                switch ((char)buffer[i])
                {
                    case '\r':
                    case '\n':
                        String[] tmp;
                        // Only the first two '=' parts are used, so "A=B=C" reports value B.
                        tmp = _strBuff.split("=");
                        if (tmp.length > 1)
                            onReceive(tmp[0], tmp[1]);
                        else
                            onErrorData(_strBuff);
                        clear();
                        break;
                    default:
                        _state = 1;
                        _strBuff += (char)buffer[i];
                        break;
                }
            }
        }
    }

    public static Object parseID(String type, String idString)
    {
        if ("FDXB".equals(type) || "HDX".equals(type))
        {
            // Needs at least 16 hex characters; only those first eight bytes are decoded.
            byte[] buffer = Assistant.HexStringToBytes(idString.substring(0,0+8*2));
            return new ISO11784(Assistant.ByteArrayToLong(buffer, 0, true));
        }
        else if ("FDXM".equals(type))
        {
            return FDXMData.parseHEX(idString);
        }
        else if ("ID64".equals(type))
        {
            return idString;
        }
        return null;
    }

    public void onErrorData(String strBuff)
    {
    }

    public void onReceive(String type, String value)
    {
    }
}
