/*
 * Packs an animal ID into one 64-bit value of bit fields (flags, counts, country, national number)
 * plus three trailer bytes. Each Get/Set pair masks and shifts one field in place, so a setter
 * leaves the other bits untouched. ParseFDXB finds a header in a received bit array, rebuilds 13
 * bytes and checks their CRC, while CreateFDXB and CreateHDX fill a 128-bit array from the AID,
 * its CRC and the trailer.
 */
package rid.ptdevice;

public class ISO11784 {
    //Animal Identification
    long    m_AID = 0x8000000000000000L;
    //Extended Data Block
    byte[]  m_trailer = new byte[3];

    public ISO11784()
    {
    }

    public ISO11784(long num)
    {
        m_AID =  num;
    }

    public ISO11784(ISO11784 src)
    {
        m_AID = src.GetAID();
        m_trailer[0] = src.m_trailer[0];
        m_trailer[1] = src.m_trailer[1];
        m_trailer[2] = src.m_trailer[2];
    }

    public ISO11784(short country, long national)
    {
        SetCountry(country);
        SetNational(national);
        SetReserved1996((short)0);
    }

    public ISO11784(short country, long national, short reserved)
    {
        SetCountry(country);
        SetNational(national);
        SetReserved1996(reserved);
    }

    public String toString()
    {
        // Both widths are minimums; the 38-bit national number never needs more than twelve digits
        // (2^38-1 = 274877906943).
        return String.format("%1$03d%2$012d", this.GetCountry(), this.GetNational());
    }

    public long toLong()
    {
        return m_AID;
    }

    public short GetCountry()
    {
        return (short)((m_AID >> 38) & 0x03FF);
    }

    public void SetCountry(short country)
    {
        m_AID &= ~0x00FFC000000000L;
        m_AID |= (long)(country & 0x03FF)<<38;
    }

    public long GetNational()
    {
        return m_AID & 0x3FFFFFFFFFL;
    }

    public void SetNational(long national)
    {
        m_AID &= ~0x3FFFFFFFFFL;
        m_AID |= (national & 0x3FFFFFFFFFL) ;
    }

    public short GetReserved1996()
    {
        // Covers bits 49 to 62, which overlap the user-info, retagging and 2004 reserved fields,
        // so reading or writing it touches all of them.
        return (short)((m_AID >> 49) & 0x3FFF);
    }

    public void SetReserved1996(short reserved)
    {
        // The mask keeps bit 63 and bits 0 to 48, clearing only bits 49 to 62 before the new value
        // is OR-ed in.
        m_AID &= 0x8001FFFFFFFFFFFFL;
        m_AID |= (long)(reserved & 0x3FFF)<<49;
    }

    public Boolean GetAnimalTag()
    {
        if(0 != (m_AID & 1L<<63))
            return true;
        else
            return false;
    }

    public void SetAnimalTag(Boolean isAnimal)
    {
        if(isAnimal)
            m_AID |= 1L<<63;
        else
            m_AID &= ~(1L<<63);
    }

    public Boolean GetExtDataTag()
    {
        if(0 != (m_AID & 1L<<48))
            return true;
        else
            return false;
    }

    public void SetExtDataTag(Boolean isExt)
    {
        if(isExt)
            m_AID |= 1L<<48;
        else
            m_AID &= ~(1L<<48);
    }

    /*
     * \brief Specifies number of retaggings.
     *  starts with 000 followed by 001 ... 111
     */
    public byte GetRetaggingCount()
    {
        return (byte)((m_AID >> 60) & 0x07);
    }

    public void SetRetaggingCount(byte count)
    {
        m_AID &= ~(0x07L << 60);
        m_AID |= ((long)(count & 0x07) << 60);
    }

    public byte GetUserInfo()
    {
        // User info lives in bits 55 to 59, and the 2004 reserved field sits just below it in bits
        // 49 to 54.
        return (byte)((m_AID >> 55) & 0x1F);
    }

    public void UserInfo(byte nInfo)
    {
        m_AID &= ~(0x1fL<<55);
        m_AID |= (long)(nInfo&0x1f)<<55;
    }

    public byte GetReserved2004()
    {
        return (byte)((m_AID >> 49) & 0x3F);
    }

    public void SetReserved2004(byte reserved)
    {
        m_AID &= ~(0x3fL<<49);
        m_AID |= (long)(reserved & 0x3F)<<49;
    }

    public long GetAID()
    {
        return m_AID;
    }

    public void SetAID(long aID)
    {
        m_AID = aID;
    }

    public void Reset()
    {
        m_AID = 0x8000000000000000L;
        m_trailer[0] = m_trailer[1] = m_trailer[2] = 0;
    }

    static public ISO11784 ParseAID(String strAID)
    {
        // Needs at least 15 characters, so "999000000012345" gives country 999 and national 12345;
        // the setters mask values too big for their fields.
        return new ISO11784(Short.parseShort(strAID.substring(0, 3)), Long.parseLong(strAID.substring(3, 3+12)));
    }

    /**
     * Returns the internal array itself, so writes to it change this object; ParseFDXB fills the
     * trailer this way.
     */
    public byte[] GetTrailer() { return m_trailer; }


    public static ISO11784 ParseFDXB(BitArray array)
    {
        byte[] packetBuffer = new byte[13];
        int head = -1;
        // search for the header: ten zero bits followed by a one
        for (int pos = 0, zeros = 0; pos < array.length() + 10; pos++)
        {
            // Positions wrap with modulo and the scan runs ten bits past the end, so a header
            // straddling the end and start is found. Exactly ten zeros are needed, since an
            // eleventh zero makes the count 11 and the next one resets it.
            if (1 == array.get(pos % array.length()))
            {
                if (zeros == 10)
                {
                    head = pos + 1;
                    break;
                }
                else
                    zeros = 0;
            }
            else
                zeros++;
        }
        if (head >= 0)
        {
            // Each of the 13 bytes is read least significant bit first and must be followed by a
            // one control bit, or the packet is rejected.
            for (int _i_byte = 0; _i_byte < 13; _i_byte++)
            {
                for (int _i_bit = 0; _i_bit < 8; _i_bit++)
                {
                    if (1 == array.get(head % array.length()))
                    {
                        packetBuffer[(_i_byte * 8 + _i_bit) / 8] |=
                                (byte)(1 << ((_i_byte * 8 + _i_bit) % 8));
                    }
                    head++;
                }
                if (array.get(head % array.length()) == 0)
                {
                    return null;
                }
                head++;
            }
        }
        else
            return null;
        // Bytes 8 and 9 carry the CRC low byte first; they must equal what Assistant.GetCrc16L
        // returns for the buffer with arguments 0 and 8, or null is returned.
        if (Assistant.GetCrc16L(packetBuffer, 0, 8) == ((packetBuffer[8] & 0xFF) + ((packetBuffer[9] & 0xFF) << 8)))
        {
            ISO11784 ret = new ISO11784();
            // Bytes 0 to 7 become the AID little-endian, with byte 0 as the lowest eight bits,
            // matching the order CreateFDXB writes them.
            ret.SetAID(((long)(packetBuffer[0] & 0xFF) << 0) | ((long)(packetBuffer[1] & 0xFF) << 8) |
                    ((long)(packetBuffer[2] & 0xFF) << 16) | ((long)(packetBuffer[3] & 0xFF) << 24) |
                    ((long)(packetBuffer[4] & 0xFF) << 32) | ((long)(packetBuffer[5] & 0xFF) << 40) |
                    ((long)(packetBuffer[6] & 0xFF) << 48) | ((long)(packetBuffer[7] & 0xFF) << 56));
            ret.GetTrailer()[0] = packetBuffer[10];
            ret.GetTrailer()[1] = packetBuffer[11];
            ret.GetTrailer()[2] = packetBuffer[12];
            return ret;
        }
        return null;
    }


    /**
     Convert ISO11784 (uint64) + Trailing (uint24) to FDXB(BitArray(128bits))
     */
    public BitArray CreateFDXB()
    {
        BitArray bits = new BitArray(128);
        int pos = 0;
        byte[] bytes = new byte[13];
        byte[] aid = new byte[8];
        for (int i = 0; i < 8; i++)
            aid[i] = (byte)(GetAID() >> (i * 8));
        System.arraycopy(aid, 0, bytes, 0, 8);
        int crc16 = Assistant.GetCrc16L(aid, 0, 8);
        bytes[8] = (byte) crc16;
        bytes[9] = (byte)(crc16 >> 8); //crc16_hi
        bytes[10] = GetTrailer()[0]; //trailer_0
        bytes[11] = GetTrailer()[1]; //trailer_1
        bytes[12] = GetTrailer()[2]; //trailer_2

        bits.setZero();
        // Bits 0 to 9 stay zero and bit 10 is one, the header ParseFDXB searches for. Then 13
        // bytes of eight data bits plus one control bit each fill bits 11 to 127 (11 + 13*9 =
        // 128).
        pos = 11;
        bits.set(pos - 1, 1);
        for (int _i_byte = 0; _i_byte < 13; _i_byte++)
        {
            for (int _i_bit = 0; _i_bit < 8; _i_bit++)
            {
                if (0 != (bytes[_i_byte] & (1<<_i_bit)))
                    bits.set(pos,1);
                ++pos;
            }
            bits.set(pos,1);
            ++pos;
        }
        return bits;
    }

    /**
     Convert ISO11784 (uint64) + Trailing (uint24) to HDX(BitArray(128bits))
     */
    public BitArray CreateHDX()
    {
        int pos = 0;
        BitArray bits = new BitArray(128);
        byte[] bytes = new byte[13];
        byte[] aid = new byte[8];
        for (int i = 0; i < 8; i++)
            aid[i] = (byte)(GetAID() >> (i * 8));
        System.arraycopy(aid, 0, bytes, 0, 8);
        int crc16 = Assistant.GetCrc16L(aid, 0, 8);
        bytes[8] = (byte) crc16;
        bytes[9] = (byte) (crc16 >> 8); //crc16_hi

        if (false == GetExtDataTag())
        {
            // Without the extended-data flag the trailer bytes are replaced by 0x7e, 0, 0 instead
            // of the stored trailer.
            bytes[10] = 0x7e;
            bytes[11] = bytes[12] = 0x00;
        }
        else
        {
            bytes[10] = GetTrailer()[0]; //trailer_0
            bytes[11] = GetTrailer()[1]; //trailer_1
            bytes[12] = GetTrailer()[2]; //trailer_2
        }
        bits.setZero();
        // Bits 16 to 23 become 0,1,1,1,1,1,1,0, which reads 0x7E least significant bit first; data
        // then starts at bit 24 with no control bits, and 24 + 13*8 = 128.
        pos = 17;
        bits.set(pos - 1, 0);
        for (int _i_head = 0; _i_head < 6; _i_head++)
        {
            bits.set(pos,1);
            ++pos;
        }
        ++pos;

        for (int _i_byte = 0; _i_byte < 13; _i_byte++)
        {
            for (int _i_bit = 0; _i_bit < 8; _i_bit++)
            {
                if (0 != (bytes[_i_byte] & (1<<_i_bit)))
                    bits.set(pos,1);
                ++pos;
            }
        }
        return bits;
    }



}
