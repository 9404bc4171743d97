package com.cybemex.converter;

import com.cybemex.io.TextSink;
import com.cybemex.util.QifDate;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

///////////////////////////////////////////////////////////////////////////////

   /**
    *  A base type for file conversion
    *
    */

public abstract class OutputWriter {

	protected BufferedOutputStream 	output;
	
    public String accountName;  // "Account Name" field (null if none)
    private String pendingAccount; // next pending account name
    
    protected String accountType = null;   // account type
	protected String accountDescription = null;   // type description
	
	public String currentFile = null;   // output filename

	public boolean active = false;	// true if should write transactions
	protected boolean fileOpen = false; // true if output file is open
	protected boolean finished = false; // true if finished writing output 

	private boolean initialized; // true if constructor has finished
	private boolean limitReached = false; // true if ok to ignore overflow
	
	public String fileType; // type of output file to write (OFX for QFX or QBO) 
	private String rawType; // type as given, before QFX/QBO are mapped to OFX 
	public String message = ""; //display message for special conditions
	
	public String notice = ""; //status for bad accounts

    protected int entryCount;   // number of subtransactions written on this call
    public int lineCount;    // number of lines written on this call (intermediate step)
    public int transactionCount; // number of transactions written on this call (intermediate step)
    
	private String headerType;	// the second type code (characters 4 to 7)	
	
	static DecimalFormat formatMoney;
	static DecimalFormat formatRate;
	static DecimalFormat formatRatePrecise;
	public static DecimalFormat amountFormat = new DecimalFormat("############0.00");
	public static DecimalFormat quantityFormat = new DecimalFormat("############0.0000");

	/**
	 * Only the three assigned formats are kept. The other DecimalFormat objects are built and then
	 * discarded.
	 */
	static
	{
		new DecimalFormat("##00");
		new DecimalFormat("0000");
		// The money format always shows two decimals, for example 1234.5 is written as "1234.50".
		// The rate formats show from one to four, or one to six, decimals with no grouping.
		formatMoney = new DecimalFormat("############0.00");
		formatRate = new DecimalFormat("############0.0###");
		formatRatePrecise = new DecimalFormat("############0.0#####");
		new DecimalFormat("#######,###,##0.00");
		new DecimalFormat("#######,###,##0.0###");
		new DecimalFormat("#######,###,##0.0#####");
	}

	public boolean writeDates = true;
	public boolean writeAmounts = true;
	protected boolean writeHeader = true;
	
	/**
	 * The type must be at least 7 characters long. Characters 0 to 2 give the file type, and
	 * characters 4 to 6 give the header type. QFX and QBO are written as OFX, while rawType keeps
	 * the code as given.
	 */
	public OutputWriter (String type, boolean isBank)
	{
		// This is set first, so reset() on any constructed writer never sets limitReached. That
		// means every account stays active.
		initialized = true;
		rawType = fileType = type.substring(0,3);
        if (rawType.equals("QFX") || rawType.equals("QBO"))
        {
        	fileType = "OFX";
        }
		headerType  = type.substring(4, 7);
		if (headerType.equals("QFX") || headerType.equals("QBO"))
		{
			//not used
		}
		        
        transactionCount = lineCount = entryCount = 0;


	}
    
    ///////////////////////////////////////////////////////////////////////////////

   /**
    *  Start output of an account.
    *
    * @param   date        date shown in the log
    * @param   acctName    name of the account ("Account" if none)
    * @param   acctType    type of account (not used for OFX)
    * @param   amount      not used
    * @param   acctDescription other description of account (not used for OFX)
    * @param   log  the logging pane
    * @return   if true, output transactions; otherwise, skip
    */
     
    public boolean startAccount (
    		String date, String acctName, 
    		String acctType, String amount, String acctDescription, 
    		TextSink log)                          
    {
        
        // A null or empty name falls back to "Account" below, and that fallback is what gets
        // logged and stored.
        if ((acctName == null) || (acctName.length() <= 0))
        	acctName = null;
        
        if ((acctName == null) ||(acctName.length() <= 0))
            acctName = null;
            
        if ((acctName == null) ||(acctName.length() <= 0))
            acctName = "Account";
            
        this.accountName = acctName;
        log.append("Starting account " + acctName + " (" + date + ").\n");
        
        // Type and description are stored only for non-OFX output, and only when they are
        // non-empty. Otherwise any earlier values remain.
        if (!fileType.equals("OFX"))
        {
        	//save account type if not null
        	if ((acctType != null) && (acctType.length() > 0))
        	{
        		if (acctType.length() > 0)
        		{
        			this.accountType = acctType;
        		}
        	}
        	
    		//save account description if not null
        	if ((acctDescription != null) && (acctDescription.length() > 0))
        	{
        	    this.accountDescription = acctDescription;
        	}
        }
    	
    	
    	// begin processing if able
    	
    	if (limitReached) 
    	{
    		message = "Only one account can be processed.\n" +
   					 "No more transactions will be written.";
    		active = false;
    	}
    	else 
    	{
    		active = true;
    	}
        
      return active;
    }

    /**
     * Clears the account state and stops writing until startAccount is called again.
     */
    public final void reset() 
    {
        this.accountName = null;
		this.pendingAccount = null;
    	this.active = false;
    	
    	if (!initialized) 
    	{
    		limitReached = true;
    	}
    }

    ///////////////////////////////////////////////////////////////////////////////

   /**
    * Switch output to the specific file name.
    *
    * @param   fileName
    * @return if true, indicates should write transactions
    */

    public boolean startFile (String fileName)
    {
    	this.currentFile = fileName;
    	// The line count is per file and restarts with each new file.
    	lineCount = 0;
    	fileOpen = true;
    	return true;
    }

    public void endFile ()
    {
        currentFile = null;
    	fileOpen = false;
    }
    
    public final void markFinished ()
    {
    	this.finished = true;
    }
    
    //log the counts and close the output

    public final void finish (TextSink log)
    {
		// The log is optional. With a null log, only the output is flushed and closed.
		if (log != null)
		{
	        log.append(
	        		"..Created " + entryCount + " entries, " + 
	        		transactionCount  + " transactions.\n" +
	        		"\n\n");
	
	        //force scroll to bottom
	        log.setCaretPosition(log.getLineCount());
		} 
	        
    	if (output != null) 
    	{
            try 
            {
            	// The output is flushed before close. A failure is printed and then ignored, and
            	// output is cleared anyway, so calling finish again does not close the stream
            	// twice.
            	output.flush();
                output.close();
            } 
            catch (IOException ioe) 
            {ioe.printStackTrace();}
                
			output = null;
    	}
    }

    public final String getAccountName ()
    {
    	return this.accountName;
    }

    public String currencySymbol ()
    {
    	return "$";
    }
///////////////////////////////////////////////////////////////////////////////

   /**
    * Writes transaction(s) to the output file.
    *
    * @param   date the transaction date
    * @param   amount the check amount
    * @param   payee the transaction payee
    * @param   category the transaction category (if any)
    */

    public void writeTransaction (
    		String date, String amount, 
    		String payee,
    		String category)
    {
    }

    ///////////////////////////////////////////////////////////////////////////////

   /**
    * Writes an investment transaction to the output file.
    *
    * @param   date the transaction date
    * @param   type the transaction type
    * @param   account the account
    * @param   description the description
    * @param   memo the transaction memo (if any)
    * @param   symbol the security symbol
    * @param   price the price
    * @param   shares the number of shares
    * @param   amount the amount
    * @param   commission the commission
    */

    public void writeInvestmentTransaction (
    		QifDate date, TransactionType type, 
    		String account,
    		String description, String memo, 
    		String symbol, double price, double shares, 
    		double amount, double commission)
    {
    	
    }
    
    ///////////////////////////////////////////////////////////////////////////////

   /**
    * Writes split transaction(s) to the output file.
    *
    * @param   date the transaction date
    * @param   total the check amount
    * @param   payee the transaction payee
    * @param   memo the transaction memo (if any)
    * @param   category the transaction category (if any)
    * @param   memo2 a second memo
    * @param   splits the split memo/category/amount (separated by ones)
    */

    public void writeSplits (
    		String date, String total, 
    		String payee, String memo, 
    		String category, String memo2, 
    		String[] splits)
    {
    }
  
   /**
    *  Output quantity if different from current value.
    */
     
   public void writeInvestment (QifDate date, String action, 
   		String symbol, String security,
    	String quantity, String amount,
    	String memo, double ratio)
   {
   	
   }
   
    /**
     * The write methods below do nothing here and are meant to be overridden by the
     * format-specific writers.
     */
    public void writePrice (double rate, String symbol, String date) 
    {}
   
    public void writeSecurity (QifDate date, String symbol, String name)
    {}
    
    /**
     *  Output historical category information.
     */
      
    public void writeCategory (String category, String value, boolean isTax,
    		String incomeCategory, String expenseType)
    {}
   
    /**
     *  Output memo information.
     */
      
    public void writeMemo (String qNumber, String memo)
    {}
    
    /**
     *  Write next statement to output file.
     */
      
    public void writeStatement (String name, String symbol, String cusip, String type)
    {}

    public void writeEnd () 
    {}

}
