package com.cybemex.util;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.joda.time.Days;
import org.joda.time.LocalDate;

/*
 * Java XIRR function: rate of return of irregular cash flows,
 * found by Newton iteration.
 */

public class Xirr {
  static final DecimalFormat percentFormat = new DecimalFormat("##0.00");

  public Xirr() {}
  /**
   * Computes the rate of return of irregular cashflows.
   * InternalRateOfReturn is for regular cashflows, while XIRR is for irregular ones.
   * @param cashFlows Each item of amount should accompany payment date
   * @param guess Guess of return rate. Default to 0.07 if not sure.
   * @param maxError maximum change of the rate between iterations e.g. 0.000001
   * @param maxIter maximum iterations e.g. 20
   * @return Returns NaN if answer is invalid
   */
  private static double computeXirr(final ArrayList<CashFlow> cashFlows,
    final double guess, final double maxError, final int maxIter) {
    ArrayList<CashFlow> psIn = new ArrayList<CashFlow>();
    ArrayList<CashFlow> psOut = new ArrayList<CashFlow>();
    LocalDate dtMin = null;
    final double tolerance = 0.009; // amounts smaller than this are ignored
    double guessRate = guess;
    final Iterator<CashFlow> pqEnum;
    CashFlow pq;
    double xirr = guessRate;
    int i;
    final int maxIteration = maxIter;

    // An empty list has no first date to start from.
    if (cashFlows.size() <= 0) {
      return Double.NaN;
    }
    // Years are counted from the earliest date, so list order does not matter.
    dtMin = cashFlows.get(0).date;
    pqEnum = cashFlows.iterator();
    for (; pqEnum.hasNext(); ) {
      pq = pqEnum.next();
      if (pq.date.compareTo(dtMin) < 0) {
        dtMin = pq.date;
      }
      if (pq.amount >= tolerance) {
        psIn.add(pq);
      }
      else if (pq.amount <= (-tolerance)) {
        psOut.add(pq);
      }
    }
    if ((psIn.size() == 0) || (psOut.size() == 0)) {
      return Double.NaN;
    }
    double xirrResult = 0.0;
    {
      i = 0;
      for (; i < maxIteration; i++) {
        xirrResult = 0.0;
        double dResult = 0.0;
        final Iterator<CashFlow> pqEnum2 = cashFlows.iterator();
        for (; pqEnum2.hasNext(); ) {
          final CashFlow t = pqEnum2.next();
          if (Math.abs(t.amount) < tolerance) {
            continue;
          }
          // Day counts are divided by 365, e.g. 2010-01-01 to 2012-01-01 is 730 days, 2.0 years.
          final double dRatePowYears =
              Days.daysBetween(dtMin, t.date).getDays() / 365.0;
          xirrResult += t.amount / Math.pow(xirr + 1.0, dRatePowYears);
          dResult +=
              (-dRatePowYears) * t.amount /
              Math.pow(xirr + 1.0, dRatePowYears + 1.0);
        }
        // Newton step: rate minus net present value over its derivative.
        final double newRate = xirr - xirrResult / dResult;
        // Stops when the step is below maxError; reaching maxIter without that gives NaN.
        if (Math.abs(xirrResult / dResult) < maxError) {
          break;
        }
        else {
          xirr = newRate;
        }
      }
    }
    if (i == maxIteration) {
      return Double.NaN;
    }
    return xirr;
  }

  public static void main(final String args[]) {

    final Xirr xirr = new Xirr ();
    final ArrayList<CashFlow> ca = new ArrayList<CashFlow>();
    ca.add(new CashFlow(xirr, -100.0, new LocalDate(2010, 01, 01)));
    ca.add(new CashFlow(xirr, 40.0, new LocalDate(2011, 01, 01)));
    ca.add(new CashFlow(xirr, 70.0, new LocalDate(2012, 01, 01)));
    // Flows of -100, 40 and 70 over two years give a rate near 0.06.
    final double answer = computeXirr(ca, 0.07, 1e-6, 20);
    System.out.println("Answer is " + answer);
  }
}
