package com.cybemex.util;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.joda.time.Days;
import org.joda.time.LocalDate;

/**
 * Calculate XIRR by Newton's method.
 */
public class Xirr {
  static final DecimalFormat percentFormat = new DecimalFormat("##0.00");

  /**
   * Java Main for testing.
   * @param args Command-line arguments
   */
  public static void main(String[] args) {
    Xirr xirr = new Xirr();
    ArrayList<CashFlow> data = new ArrayList<CashFlow>();

    data.add(xirr.new CashFlow(-100.0, new LocalDate(2010, 1, 1)));
    data.add(xirr.new CashFlow(40.0, new LocalDate(2011, 1, 1)));
    data.add(xirr.new CashFlow(70.0, new LocalDate(2012, 1, 1)));

    // The sign of the result is flipped before printing.
    double xirrr = -computeXirr(data, 0.07, 0.000001, 20);
    System.out.println("Answer is " + xirrr);
  }

  /**
   * Newton's method on the sum of amount/(1+x)^years; gives NaN for no data, no flow of each sign,
   * or no convergence within maxIterations.
   */
  private static double computeXirr(ArrayList<CashFlow> data,
      double guess, double tolerance, int maxIterations) {
    ArrayList<CashFlow> negative = new ArrayList<>();
    ArrayList<CashFlow> positive = new ArrayList<>();
    int iteration = 0;
    double x0 = guess;
    LocalDate d0;
    if (data.size() <= 0) {
      return Double.NaN;
    }
    // The earliest date is taken as time zero, so input order does not matter.
    d0 = data.get(0).date;
    for (CashFlow val : data) {
      if (val.date.compareTo(d0) < 0) {
        d0 = val.date;
      }
      // Ignore amounts below a cent
      if (val.amount >= .009) {
        positive.add(val);
      } else if (val.amount <= -.009) {
        negative.add(val);
      }
    }
    if (positive.size() == 0 || negative.size() == 0) {
      return Double.NaN;
    }
    while (iteration < maxIterations) {
      double fValue = 0;
      double fDerivative = 0;
      for (CashFlow cashFlow : data) {
        if (Math.abs(cashFlow.amount) < .009) {
          continue;
        }
        Days numOfDays = Days.daysBetween(d0, cashFlow.date);
        // A 365-day year is used, so leap years shift the result slightly.
        double years = numOfDays.getDays() / 365.0;
        fValue += cashFlow.amount / Math.pow(1 + x0, years);
        fDerivative += -years * cashFlow.amount / Math.pow(1 + x0, years + 1);
      }
      // A zero derivative makes the step infinite or NaN, and the loop then runs until
      // maxIterations and gives NaN.
      double step = -fValue / fDerivative;
      if (Math.abs(step) < tolerance) {
        break;
      }
      x0 += step;
      ++iteration;
    }
    if (iteration == maxIterations) {
      return Double.NaN;
    }
    return x0;
  }

  // A dated cash flow
  public class CashFlow {
    double    amount;
    LocalDate date;

    /**
     * Constructor.
     * @param amount Dollar amount
     * @param date Date
     */
    public CashFlow(double amount, LocalDate date) {
      this.amount = amount;
      this.date = date;
    }
  }
}
