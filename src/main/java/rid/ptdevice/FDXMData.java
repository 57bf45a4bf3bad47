/*
 * Holds a country string and a numeric national code, set directly or decoded from hex, and joins
 * them into one text code.
 */
package rid.ptdevice;

public class FDXMData
{
	private long _nationalCode;         //national code
	private String _country;          //country code

	public FDXMData()
	{

	}

	public FDXMData(String country, String nationalCode)
	{
		setCountry(country);
		setNationalCode(Long.parseLong(nationalCode));
	}

	public FDXMData(String country, long nationalCode)
	{
		setCountry(country);
		setNationalCode(nationalCode);
	}

	public long getNationalCode()
	{
		return _nationalCode;
	}

	public void setNationalCode(long nationalCode)
	{
		_nationalCode = nationalCode;
	}

	public String getCountry()
	{
		return _country;
	}

	public void setCountry(String country)
	{
		_country = country;
	}

	public String toString()
	{
		// Zero-pads the code to at least 12 digits, so 42 becomes 000000000042; a null country
		// prints as "null".
		return new StringBuilder(String.valueOf(_country)).append(String.format("%1$012d", _nationalCode)).toString();
	}

	public static FDXMData parseHEX(String nuidHex)
	{
		FDXMData ret = new FDXMData();
		byte[] bytes = Assistant.HexStringToBytes(nuidHex);
		ret.setCountry(String.valueOf(new char[] { (char)bytes[5], (char)bytes[6],(char)bytes[7]}));
		// Bytes 5 to 7 hold the country characters, so they are zeroed before the rest of the
		// array becomes the national code.
		bytes[5] = bytes[6] = bytes[7] = 0;
		ret.setNationalCode(Assistant.ByteArrayToLong(bytes, 0, true));
		return ret;
	}

}
