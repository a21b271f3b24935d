/*
 * Checks that CustomUDAFBoolean2 gives the logical AND of the counted BOOLEAN rows, and null when
 * no row was counted. The @Before method validates and starts the udaf for one BOOLEAN series
 * before every test. The feed helper turns boxed Booleans, where null means a null row, into one
 * column and passes it to Host.feed with an optional bitmap. The result is read back through a
 * one-row boolean builder.
 */
package com.zalratec.udaf.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.Optional;

import org.apache.iotdb.udf.api.State;
import org.apache.iotdb.udf.api.exception.UDFException;
import org.apache.iotdb.udf.api.type.Type;
import org.apache.tsfile.read.common.block.column.BooleanColumn;
import org.apache.tsfile.read.common.block.column.BooleanColumnBuilder;
import org.apache.tsfile.utils.BitMap;
import org.junit.Before;
import org.junit.Test;

public class CustomUDAFBoolean2Test {
  private final CustomUDAFBoolean2 udaf = new CustomUDAFBoolean2();

  @Before
  public void start() throws Exception {
    Host.start(udaf, Type.BOOLEAN);
  }

  private Object and(State state) {
    return Host.output(udaf, state, new BooleanColumnBuilder(null, 1));
  }

  private State feed(BitMap bitMap, Boolean... rows) {
    boolean[] values = new boolean[rows.length];
    boolean[] isNull = new boolean[rows.length];
    for (int i = 0; i < rows.length; i++) {
      isNull[i] = rows[i] == null;
      // A null row stores false as its value, and only its isNull flag marks it as null.
      values[i] = !isNull[i] && rows[i];
    }
    return Host.feed(udaf, new BooleanColumn(rows.length, Optional.of(isNull), values), bitMap);
  }

  @Test
  public void falseRowGivesFalse() {
    // A single false row among true rows makes the result false.
    assertEquals(false, and(feed(null, true, false, true)));
  }

  @Test
  public void allTrueGivesTrueAndUnmarkedRowsAreSkipped() {
    BitMap bitMap = new BitMap(3);
    bitMap.mark(0);
    bitMap.mark(1);
    // Row 1 is null and row 2 is unmarked, so its false is skipped; that leaves only the true row
    // 0.
    assertEquals(true, and(feed(bitMap, true, null, false)));
  }

  @Test
  public void nullWhenNoRow() {
    assertNull(and(feed(null, (Boolean) null)));
  }

  @Test
  public void mergedPartialsGiveTheAndOfAllRows() {
    assertEquals(true, and(Host.merge(udaf, feed(null, true, true), feed(null, true))));
    assertEquals(false, and(Host.merge(udaf, feed(null, true), feed(null, false))));
    // Two empty partials merge to null, not to true.
    assertNull(and(Host.merge(udaf, feed(null), feed(null))));
  }

  @Test
  public void validateRejectsText() {
    assertThrows(UDFException.class, () -> Host.start(udaf, Type.TEXT));
  }
}
