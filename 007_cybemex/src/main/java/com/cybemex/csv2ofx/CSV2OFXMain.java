package com.cybemex.csv2ofx;

import com.cybemex.convert.ui.AppSetup;

public class CSV2OFXMain
{
   public static void main (String[]args)
   {
      // Shared UI setup runs before any dialog is built.
      AppSetup.init();

      new ConverterAction(args);
   }
}
