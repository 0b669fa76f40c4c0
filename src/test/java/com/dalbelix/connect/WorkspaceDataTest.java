/*
 * Tests the workspace data helpers. A Relation renders as a text table. A MappedRelation subclass
 * copies each row of a Relation into the annotated fields of its nested Row class. Conversions
 * splits a BigDecimal into sign, integral part and an 18-digit fraction, and joins the parts back.
 * Each test builds its input inline. mappedRelationErrors shows that a bad Row class or field type
 * is rejected when the MappedRelation is constructed, while wrong column types are rejected only
 * when loadRows runs.
 */
package com.dalbelix.connect;

import com.dalbelix.common.Option;
import com.dalbelix.common.Tuple3;
import com.dalbelix.connect.Workspace.MappedRelation;
import com.dalbelix.connect.Workspace.Relation;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

/**
 * The data helpers: Relation's text table, MappedRelation's rows and Conversions.
 */
public class WorkspaceDataTest
{
  @Test
  public void relationPrintsATable()
  {
    // None of the three columns has a name, so the headers read "Column 0" to "Column 2". The
    // entity column has no name of its own and two sub-columns, an int and a string, whose values
    // print together in one cell.
    Relation relation = Relation.newInstance(Option.some("people"), Arrays.asList(
      Relation.StringColumn.newInstance(new String[] { "a long name", "b" }),
      Relation.Int32Column.newInstance(new int[] { 5, -10 }),
      Relation.EntityColumn.newInstance(Option.<String>none(),
        Option.<Relation.Column>some(Relation.Int32Column.newInstance(new int[] { 1, 2 })),
        Option.<Relation.Column>some(Relation.StringColumn.newInstance(new String[] { "x", "yy" })))));
    // Each rule is as wide as the header line: 13 for the widest quoted cell "a long name", 8 for
    // each of the other two headers, plus four bars, which gives 33 dashes.
    String rule = "---------------------------------";
    // Cells are right-aligned and strings are quoted. A rule sits above and below each row, the
    // header included.
    Assert.assertEquals("Relation: people\n"
                        + rule + "\n"
                        + "|     Column 0|Column 1|Column 2|\n"
                        + rule + "\n"
                        + "|\"a long name\"|       5|  1  \"x\"|\n"
                        + rule + "\n"
                        + "|          \"b\"|     -10|  2 \"yy\"|\n"
                        + rule + "\n",
                        relation.toString());
  }

  public static class Everything
  extends MappedRelation<Everything.Values>
  {
    public static class Values
    implements Row
    {
      @Column(0) public int _int;
      @Column(1) public long _long;
      /**
       * An unsigned 32-bit column is read into a long, because 4294967295 does not fit in an int.
       */
      @Column(2) public long _uint32;
      /**
       * Unsigned 64-bit values go into a BigInteger, and both decimal kinds go into a BigDecimal.
       */
      @Column(3) public BigInteger _uint64;
      @Column(4) public BigDecimal _decimal64;
      @Column(5) public BigDecimal _decimal128;
      @Column(6) public String _string;
      @Column(7) public boolean _bool;
      @Column(8) public float _float;
      @Column(9) public double _double;
    }
  }

  public static class UnmappableField
  extends MappedRelation<UnmappableField.Values>
  {
    public static class Values
    implements Row
    {
      /**
       * No column kind matches short, so constructing UnmappableField fails, as
       * mappedRelationErrors checks.
       */
      @Column(0) public short _short;
    }
  }

  /**
   * The type argument is Row itself and no nested class implements Row, which the constructor
   * rejects.
   */
  public static class NoRowClass
  extends MappedRelation<MappedRelation.Row>
  {
  }

  /**
   * Passes only when job throws an Error whose message contains message. Any other throwable
   * escapes and fails the test.
   */
  private static void assertError(Runnable job, String message)
  {
    try {
      job.run();
      // Assert.fail throws AssertionError, which is itself an Error. The catch below therefore
      // takes it too, and the test still fails because "no error" lacks the expected text.
      Assert.fail("no error");
    } catch (Error e) {
      Assert.assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }

  @Test
  public void mappedRelationLoadsRowsIntoFields()
  {
    Everything everything = new Everything();
    // Ten columns in the order of the @Column indices, two rows each, so row i takes element i of
    // every array.
    everything.loadRows(Relation.newInstance(Option.<String>none(), Arrays.asList(
      Relation.Int32Column.newInstance(new int[] { 1, 2 }),
      Relation.Int64Column.newInstance(new long[] { 1L << 40, -3 }),
      Relation.UInt32Column.newInstance(new long[] { 4294967295L, 0 }),
      Relation.UInt64Column.newInstance(new BigInteger[] { BigInteger.TEN, BigInteger.ONE }),
      Relation.Decimal64Column.newInstance(new String[] { "1.5", "2" }),
      Relation.Decimal128Column.newInstance(new String[] { "-0.25", "3" }),
      Relation.StringColumn.newInstance(new String[] { "a", "b" }),
      Relation.BoolColumn.newInstance(new boolean[] { true, false }),
      Relation.FloatColumn.newInstance(new float[] { 1.5f, 2f }),
      Relation.DoubleColumn.newInstance(new double[] { 2.25, 3 }))));
    Assert.assertEquals(2, everything.getRows().size());
    Everything.Values row = everything.getRows().get(0);
    Assert.assertEquals(1, row._int);
    Assert.assertEquals(1L << 40, row._long);
    Assert.assertEquals(4294967295L, row._uint32);
    Assert.assertEquals(BigInteger.TEN, row._uint64);
    Assert.assertEquals(new BigDecimal("1.5"), row._decimal64);
    Assert.assertEquals(new BigDecimal("-0.25"), row._decimal128);
    Assert.assertEquals("a", row._string);
    Assert.assertTrue(row._bool);
    Assert.assertEquals(1.5f, row._float, 0);
    Assert.assertEquals(2.25, row._double, 0);
    // The second row is filled as well, here with a negative long.
    Assert.assertEquals(-3, everything.getRows().get(1)._long);
  }

  @Test
  public void mappedRelationErrors()
  {
    assertError(UnmappableField::new, "_short does not have a mappable type");
    assertError(NoRowClass::new, "No inner classes implementing the Row interface");
    // A single string column, where ten typed columns are declared, is refused only when the rows
    // are loaded.
    assertError(() -> new Everything().loadRows(Relation.newInstance(Option.<String>none(),
                  Arrays.asList(Relation.StringColumn.newInstance(new String[] { "1" })))),
                "Relation does not contain the correct column types");
  }

  @Test
  public void conversionsSplitAndJoinDecimal128()
  {
    // The result holds the sign, the integral part and the fraction in units of 10^-18. For 12.5
    // that is false, 12 and 0.5 × 10^18 = 500000000000000000.
    Tuple3<Boolean,Long,Long> positive = Conversions.convert(new BigDecimal("12.5"));
    Assert.assertEquals(false, positive.get1());
    Assert.assertEquals(12L, (long) positive.get2());
    Assert.assertEquals(500000000000000000L, (long) positive.get3());
    // The fraction 0.000000000000000025 is 25 units of 10^-18. The sign is split off, so the
    // integral part stays positive.
    Tuple3<Boolean,Long,Long> negative = Conversions.convert(new BigDecimal("-3.000000000000000025"));
    Assert.assertEquals(true, negative.get1());
    Assert.assertEquals(3L, (long) negative.get2());
    Assert.assertEquals(25L, (long) negative.get3());

    // The two-argument convert appends one value to the column being built, so column entries 0
    // and 1 follow the call order.
    BloxCommand.Decimal128Column.Builder builder = BloxCommand.Decimal128Column.newBuilder();
    Conversions.convert(builder, new BigDecimal("12.5"));
    Conversions.convert(builder, new BigDecimal("-3.000000000000000025"));
    BloxCommand.Decimal128Column column = builder.build();
    // Joined values come back with 18 fractional digits. BigDecimal.equals compares scale, so 12.5
    // must be written with all 18 digits.
    Assert.assertEquals(new BigDecimal("12.500000000000000000"), Conversions.convert(column, 0));
    Assert.assertEquals(new BigDecimal("-3.000000000000000025"), Conversions.convert(column, 1));
    // The three-part form joins a sign, an integral part and a fraction directly, the reverse of
    // the split tested above.
    Assert.assertEquals(new BigDecimal("-3.000000000000000025"), Conversions.convert(true, 3, 25));
    Assert.assertEquals(2, Conversions.size(column));
    // A third sign and integral part appended without a fraction leave the size at 2, so size does
    // not follow those two fields alone.
    Assert.assertEquals(2, Conversions.size(builder.addNegative(false).addIntegralDigits(1).build()));
  }
}
