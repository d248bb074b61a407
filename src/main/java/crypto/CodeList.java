/*
 * Holds a set of text fields read back through getters, plus a comma-separated code list that
 * addCode grows only with codes inside the accepted ranges.
 */
package crypto;

public class CodeList extends AeadBase
{
	public TextField typeList=new TextField();
	public TextField labelList=new TextField();
	public TextField keyList=new TextField();
	public TextField hintList=new TextField();
	public TextField textList=new TextField();
	public TextField optionList=new TextField();
	public TextField errorList=new TextField();
	public TextField urlList=new TextField();
	public TextField codeList=new TextField();

	// Accepts codes 1-4 and 80-99, appended comma-separated
	public int addCode(String code)
	{
	  // The parsed number only decides acceptance; the code string itself is what gets stored.
	  int val=Base64Utils.parseInt(code);
    if((val >=1 && val<=4) || (val >=80 && val<=99))
    {
      // A comma goes in only between entries, so adding "2" then "85" to an empty list gives
      // "2,85"; a rejected "50" returns -1 and leaves the list unchanged.
      if(codeList.length() > 0)
        codeList.appendChar(',');
      codeList.append(code);
    }
    else
      return -1;
		return 0;
	}
	
	public String getType()
	{
    return typeList.getValue();
	}
	
  public String getError()
  {
    return errorList.getValue();
  }
  
  public String getUrl()
  {
    return urlList.getValue();
  }
  
	public String getLabel()
	{
    return labelList.getValue();
	}

	public String getKey()
	{
    return keyList.getValue();
	}

	public String getHint()
	{
    return hintList.getValue();
	}

	public String getText()
	{
    return textList.getValue();
	}

	public String getOption()
	{
    return optionList.getValue();
	}

	public String getCodes()
	{
    return codeList.getValue();
	}

}
// End of CodeList.java
