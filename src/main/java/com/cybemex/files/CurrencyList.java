/*
 * Builds a fixed table of currencies as an ArrayList: the constructor adds one CurrencyInfo per
 * line, each given a label of a three-letter code, a spaced hyphen and a name, plus two boolean
 * flags. Nothing is read from outside. The contents and order come entirely from the sequence of
 * add calls, so every new instance holds the same 165 entries in the same order.
 */
package com.cybemex.files;

import java.util.ArrayList;

/**
 * The list uses a raw ArrayList, so get and iteration return Object and callers must cast to
 * CurrencyInfo. The compiler will not stop an element of another type from being added later.
 * Being final and package-private, the class can only be created inside com.cybemex.files and
 * cannot be subclassed.
 */
final class CurrencyList extends ArrayList
  {
	/**
	 * Each add appends at the end, so an entry's index is its position in this sequence: USD is
	 * index 0 and ZWD, on the last add line, is index 164. Inserting or removing a line shifts the
	 * index of every entry after it.
	 */
	CurrencyList()
	  {
		// These first five entries sit ahead of the rest rather than in alphabetical place, so a
		// walk in index order meets them first. All five pass true for both flags.
		add(new CurrencyInfo("USD - United States Dollar",				true,  true ));
		add(new CurrencyInfo("CAD - Canada Dollar",						true,  true ));
		add(new CurrencyInfo("EUR - Euro", 								true,  true ));
		add(new CurrencyInfo("GBP - Britsh Pound Sterling",				true,  true ));
		add(new CurrencyInfo("JPY - Japan Yen",							true,  true ));
		// From here on, entries follow the name after the code rather than the code itself. That
		// is why AFN (Afghanistan) comes before ALL (Albania), and DZD (Algeria) comes before AOA
		// (Angola).
		add(new CurrencyInfo("AFN - Afghanistan Afghani",				false, true ));
		add(new CurrencyInfo("ALL - Albania Lek",						false, true ));
		add(new CurrencyInfo("DZD - Algeria Dinar",						false, true ));
		add(new CurrencyInfo("AOA - Angola Kwanza",						false, true ));
		// The first flag is true on only 37 of the 165 entries, spread through the alphabetical
		// run as well as on the five leading ones. The second flag is true on all but four.
		add(new CurrencyInfo("ARS - Argentina Peso",					true,  true ));
		add(new CurrencyInfo("AMD - Armenia Dram",						false, true ));
		add(new CurrencyInfo("AWG - Aruba Guilder",						false, true ));
		add(new CurrencyInfo("AUD - Australia Dollar",					true,  true ));
		add(new CurrencyInfo("AZN - Azerbaijan New Manat",				false, true ));
		add(new CurrencyInfo("BSD - Bahamas Dollar",					true,  true ));
		add(new CurrencyInfo("BHD - Bahrain Dinar",						false, true ));
		add(new CurrencyInfo("BDT - Bangladesh Taka",					false, true ));
		add(new CurrencyInfo("BBD - Barbados Dollar",					true,  true ));
		add(new CurrencyInfo("BYR - Belarus Ruble",						false,  true ));
		add(new CurrencyInfo("BZD - Belize Dollar",						false, true ));
		add(new CurrencyInfo("BMD - Bermuda Dollar",					true,  true ));
		add(new CurrencyInfo("BTN - Bhutan Ngultrum",					false, true ));
		add(new CurrencyInfo("BOB - Bolivia Boliviano",					false, true ));
		add(new CurrencyInfo("BAM - Bosnia and Herzegovina Marka",		false, true ));
		add(new CurrencyInfo("BWP - Botswana Pula",						false, true ));
		add(new CurrencyInfo("BRL - Brazil Real",						true,  true ));
		add(new CurrencyInfo("BND - Brunei Darussalam Dollar",			false, true ));
		add(new CurrencyInfo("BGN - Bulgaria Lev",						false, true ));
		add(new CurrencyInfo("BIF - Burundi Franc",						false, true ));
		add(new CurrencyInfo("KHR - Cambodia Riel", 					false, true ));
		add(new CurrencyInfo("CVE - Cape Verde Escudo", 				false, true ));
		add(new CurrencyInfo("KYD - Cayman Islands Dollar", 			true,  true ));
		// Ordering by name puts region-wide codes such as XAF and XPF among the C names, not at
		// the end with other codes starting with X.
		add(new CurrencyInfo("XAF - Central Africa Franc", 				false, true ));
		add(new CurrencyInfo("XPF - CFP Franc", 						false, true ));
		add(new CurrencyInfo("CLP - Chile Peso", 						false, true ));
		add(new CurrencyInfo("CNY - China Yuan Renminbi", 				true,  true ));
		add(new CurrencyInfo("COP - Colombia Peso", 					false, true ));
		// Nothing here sorts or checks the order, and CYP, for instance, sits between the Colombia
		// and Comoros entries. Any order a caller depends on is exactly the order these lines are
		// written in.
		add(new CurrencyInfo("CYP - Cypriot Pound", 					false, true ));
		add(new CurrencyInfo("KMF - Comoros Franc", 					false, true ));
		add(new CurrencyInfo("CDF - Congo/Kinshasa Franc", 				false, true ));
		add(new CurrencyInfo("CRC - Costa Rica Colon", 					true, true ));
		add(new CurrencyInfo("HRK - Croatia Kuna", 						false, true ));	
		// CUC is the only entry with true for the first flag and false for the second. Every other
		// entry whose first flag is true also has a true second flag.
		add(new CurrencyInfo("CUC - Cuba Convertible Peso", 			true, false ));
		add(new CurrencyInfo("CUP - Cuba Peso", 						false, true ));
		add(new CurrencyInfo("CZK - Czech Republic Koruna", 			false, true ));
		add(new CurrencyInfo("DKK - Denmark Krone", 					true, true ));
		add(new CurrencyInfo("DJF - Djibouti Franc", 					false, true ));
		add(new CurrencyInfo("DOP - Dominican Republic Peso", 			true,  true ));
		add(new CurrencyInfo("XCD - East Caribbean Dollar", 			false, true ));
		add(new CurrencyInfo("EGP - Egypt Pound", 						true, true ));
		add(new CurrencyInfo("SVC - El Salvador Colon", 				false, true ));
		add(new CurrencyInfo("ERN - Eritrea Nakfa", 					false, true ));
		add(new CurrencyInfo("ETB - Ethiopia Birr", 					false, true ));
		add(new CurrencyInfo("FKP - Falkland Islands Pound", 			false, true ));
		add(new CurrencyInfo("FJD - Fiji Dollar", 						false, true ));
		add(new CurrencyInfo("GMD - Gambia Dalasi", 					false, true ));
		add(new CurrencyInfo("GEL - Georgia Lari", 						false, true ));
		add(new CurrencyInfo("GHS - Ghana Cedi", 						false, true ));
		add(new CurrencyInfo("GIP - Gibraltar Pound", 					false, true ));
		add(new CurrencyInfo("GTQ - Guatemala Quetzal", 				false, true ));
		// GGP is one of exactly three entries with both flags false. The other two are JEP and XOF
		// further down.
		add(new CurrencyInfo("GGP - Guernsey Pound", 					false,  false ));
		add(new CurrencyInfo("GNF - Guinea Franc", 						false, true ));
		add(new CurrencyInfo("GYD - Guyana Dollar", 					false, true ));		
		add(new CurrencyInfo("HTG - Haiti Gourde", 						true, true ));
		add(new CurrencyInfo("HNL - Honduras Lempira", 					false, true ));
		add(new CurrencyInfo("HKD - Hong Kong Dollar", 					true, true ));
		add(new CurrencyInfo("HUF - Hungary Forint", 					false, true ));
		add(new CurrencyInfo("ISK - Iceland Krona", 					false, true ));
		add(new CurrencyInfo("INR - India Rupee", 						true,  true ));
		add(new CurrencyInfo("IDR - Indonesia Rupiah", 					false, true ));
		// An entry need not name a country; this label names an international body. The
		// constructor stores every label alike, with no check on the code's length, letters or
		// uniqueness.
		add(new CurrencyInfo("XDR - International Monetary Fund Rights", false, true ));
		add(new CurrencyInfo("IRR - Iran Rial", 						false, true ));
		add(new CurrencyInfo("IQD - Iraq Dinar", 						false, true ));
		add(new CurrencyInfo("IMP - Isle of Man Pound", 				false, true ));
		add(new CurrencyInfo("ILS - Israel Shekel", 					true, true ));
		add(new CurrencyInfo("JMD - Jamaica Dollar", 					true, true ));
		// JEP repeats the both-false pattern of GGP above. IMP, just before it, has a true second
		// flag like most entries.
		add(new CurrencyInfo("JEP - Jersey Pound", 						false,  false ));
		add(new CurrencyInfo("JOD - Jordan Dinar", 						false, true ));
		add(new CurrencyInfo("KZT - Kazakhstan Tenge", 					false, true ));
		add(new CurrencyInfo("KES - Kenya Shilling", 					false, true ));
		add(new CurrencyInfo("KWD - Kuwait Dinar", 						false, true ));
		add(new CurrencyInfo("KGS - Kyrgyzstan Som", 					false, true ));
		add(new CurrencyInfo("LAK - Laos Kip", 							false, true ));
		add(new CurrencyInfo("LVL - Latvia Lat", 						false, true ));
		add(new CurrencyInfo("LBP - Lebanon Pound", 					false, true ));
		add(new CurrencyInfo("LSL - Lesotho Loti", 						false, true ));
		add(new CurrencyInfo("LRD - Liberia Dollar", 					false, true ));
		add(new CurrencyInfo("LYD - Libya Dinar", 						false, true ));
		add(new CurrencyInfo("LTL - Lithuania Litas", 					false, true ));
		add(new CurrencyInfo("MOP - Macau Pataca", 						false, true ));
		add(new CurrencyInfo("MKD - Macedonia Denar", 					false, true ));
		add(new CurrencyInfo("MGA - Madagascar Ariary", 				false, true ));
		add(new CurrencyInfo("MWK - Malawi Kwacha", 					false, true ));
		add(new CurrencyInfo("MYR - Malaysia Ringgit", 					false, true ));
		add(new CurrencyInfo("MVR - Maldives Rufiyaa", 					false, true ));
		add(new CurrencyInfo("MRO - Mauritania Ouguiya", 				false, true ));
		add(new CurrencyInfo("MUR - Mauritius Rupee", 					false, true ));
		add(new CurrencyInfo("MXN - Mexico Peso", 						true,  true ));
		add(new CurrencyInfo("MDL - Moldova Leu", 						false, true ));
		add(new CurrencyInfo("MNT - Mongolia Tughrik", 					false, true ));
		add(new CurrencyInfo("MAD - Morocco Dirham", 					false, true ));
		add(new CurrencyInfo("MZN - Mozambique Metical", 				false, true ));
		add(new CurrencyInfo("MMK - Myanmar (Burma) Kyat", 				false, true ));
		add(new CurrencyInfo("NAD - Namibia Dollar", 					false, true ));
		add(new CurrencyInfo("NPR - Nepal Rupee", 						false, true ));
		add(new CurrencyInfo("ANG - Netherlands Antilles Guilder", 		false, true ));
		add(new CurrencyInfo("NZD - New Zealand Dollar", 				true,  true ));
		add(new CurrencyInfo("NIO - Nicaragua Cordoba", 				false, true ));
		add(new CurrencyInfo("NGN - Nigeria Naira", 					false, true ));		
		add(new CurrencyInfo("KPW - North Korea Won", 					false, true ));
		add(new CurrencyInfo("NOK - Norway Krone", 						true, true ));
		add(new CurrencyInfo("OMR - Oman Rial", 						false, true ));
		add(new CurrencyInfo("PKR - Pakistan Rupee", 					false, true ));
		add(new CurrencyInfo("PAB - Panama Balboa", 					true, true ));
		add(new CurrencyInfo("PGK - Papua New Guinea Kina", 			false, true ));
		add(new CurrencyInfo("PYG - Paraguay Guarani", 					false, true ));
		add(new CurrencyInfo("PEN - Peru Nuevo Sol", 					false, true ));
		add(new CurrencyInfo("PHP - Philippines Peso", 					true,  true ));
		add(new CurrencyInfo("PLN - Poland Zloty", 						true, true ));
		add(new CurrencyInfo("QAR - Qatar Riyal", 						false, true ));
		add(new CurrencyInfo("RON - Romania New Leu", 					false, true ));
		add(new CurrencyInfo("RUB - Russia Ruble",						true,  true ));
		add(new CurrencyInfo("RWF - Rwanda Franc", 						false, true ));
		add(new CurrencyInfo("SHP - Saint Helena Pound", 				false, true ));
		add(new CurrencyInfo("WST - Samoa Tala", 						false, true ));
		add(new CurrencyInfo("STD - S\u00e3o Tom\u00e9 and Pr\u00edncipe Dobra", 		false, true ));
		add(new CurrencyInfo("SAR - Saudi Arabia Riyal", 				true, true ));
		add(new CurrencyInfo("SPL - Seborga Luigino", 					false, true ));
		add(new CurrencyInfo("RSD - Serbia Dinar", 						false, true ));
		add(new CurrencyInfo("SCR - Seychelles Rupee", 					false, true ));
	    add(new CurrencyInfo("SLL - Sierra Leone Leone", 				false, true));
		add(new CurrencyInfo("SGD - Singapore Dollar", 					true,  true ));
		add(new CurrencyInfo("SBD - Solomon Islands Dollar", 			false, true ));
		add(new CurrencyInfo("SOS - Somalia Shilling", 					false, true ));
		add(new CurrencyInfo("ZAR - South Africa Rand", 				true,  true ));
		add(new CurrencyInfo("KRW - South Korea Won", 					true,  true ));
		add(new CurrencyInfo("LKR - Sri Lanka Rupee", 					false, true ));
		add(new CurrencyInfo("SDG - Sudan Pound", 						false, true ));
		add(new CurrencyInfo("SRD - Suriname Dollar", 					false, true ));
		add(new CurrencyInfo("SZL - Swaziland Lilangeni", 				false, true ));
		add(new CurrencyInfo("SEK - Sweden Krona", 						true, true ));
		add(new CurrencyInfo("CHF - Switzerland Franc", 				true,  true ));
		add(new CurrencyInfo("SYP - Syria Pound", 						false, true ));
		add(new CurrencyInfo("TWD - Taiwan New Dollar", 				true,  true ));
		add(new CurrencyInfo("TJS - Tajikistan Somoni", 				false, true ));		
		add(new CurrencyInfo("TZS - Tanzania Shilling", 				false, true ));
		add(new CurrencyInfo("THB - Thailand Baht", 					false,  true ));
		// The apostrophe in this label needs no escape inside a Java double-quoted string; only
		// double quotes and backslashes would.
		add(new CurrencyInfo("TOP - Tonga Pa'anga", 					false, true ));
		add(new CurrencyInfo("TTD - Trinidad and Tobago Dollar", 		false, true ));
		add(new CurrencyInfo("TND - Tunisia Dinar", 					false, true ));
		add(new CurrencyInfo("TRY - Turkey Lira", 						false, true ));
		add(new CurrencyInfo("TMT - Turkmenistan Manat", 				false, true ));
		add(new CurrencyInfo("TVD - Tuvalu Dollar", 					false, true ));
		add(new CurrencyInfo("UGX - Uganda Shilling", 					false, true ));
		add(new CurrencyInfo("UAH - Ukraine Hryvna", 					false, true ));
		add(new CurrencyInfo("AED - United Arab Emirates Dirham", 		false, true ));
		add(new CurrencyInfo("UYU - Uruguay Peso", 						false, true ));
		add(new CurrencyInfo("UZS - Uzbekistan Som", 					false, true ));
		add(new CurrencyInfo("VUV - Vanuatu Vatu", 						false, true ));
		add(new CurrencyInfo("VEF - Venezuela Bolivar", 				false, true ));
		add(new CurrencyInfo("VND - Viet Nam Dong", 					false, true ));
		// XOF is the last of the three entries with both flags false. ZWD, the final entry, is
		// back to false then true.
		add(new CurrencyInfo("XOF - West Africa CFP Franc", 			false, false ));
		add(new CurrencyInfo("YER - Yemen Rial", 						false, true ));
		add(new CurrencyInfo("ZMW - Zambia Kwacha", 					false, true ));
		// Once the constructor returns, this class does nothing further with the list. Because it
		// is an ArrayList, anyone holding it can still add, remove or reorder elements, and
		// duplicates would be accepted.
		add(new CurrencyInfo("ZWD - Zimbabwe Dollar", 					false, true ));
		
	  }
  }
