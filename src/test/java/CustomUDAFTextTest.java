/*
 * Checks through the shared Host helper that CustomUDAFText appends each counted row's value
 * followed by an underscore, prints DATE and TIMESTAMP inputs as their plain numbers, and gives
 * null when no row was counted. Each test first calls Host.start so that validate and beforeStart
 * run before any state is fed. The helpers build a text column that can hold nulls and read the
 * final output back as a Java String.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.Optional;

import com.zalratec.udaf.test.Host;
import org.apache.iotdb.udf.api.State;
import org.apache.iotdb.udf.api.exception.UDFException;
import org.apache.iotdb.udf.api.type.Type;
import org.apache.tsfile.block.column.Column;
import org.apache.tsfile.read.common.block.column.BinaryColumn;
import org.apache.tsfile.read.common.block.column.BinaryColumnBuilder;
import org.apache.tsfile.read.common.block.column.IntColumn;
import org.apache.tsfile.read.common.block.column.LongColumn;
import org.apache.tsfile.utils.Binary;
import org.apache.tsfile.utils.BitMap;
import org.junit.Test;

public class CustomUDAFTextTest {
  private final CustomUDAFText udaf = new CustomUDAFText();

  private String text(State state) {
    // Host.output returns null when position 0 of the built column is null, so only a non-null
    // value is turned into a String for comparison.
    Object value = Host.output(udaf, state, new BinaryColumnBuilder(null, 1));
    return value == null ? null : value.toString();
  }

  private static Column texts(String... rows) {
    Binary[] values = new Binary[rows.length];
    boolean[] isNull = new boolean[rows.length];
    for (int i = 0; i < rows.length; i++) {
      // A null row gets a null Binary, and its flag in isNull marks it as null for the column.
      isNull[i] = rows[i] == null;
      values[i] = isNull[i] ? null : new Binary(rows[i], UTF_8);
    }
    // Optional.of(isNull) lets the column report which positions are null; Optional.empty() would
    // report every row as non-null.
    return new BinaryColumn(rows.length, Optional.of(isNull), values);
  }

  @Test
  public void joinsMarkedNonNullRows() throws Exception {
    Host.start(udaf, Type.TEXT);
    BitMap bitMap = new BitMap(4);
    bitMap.mark(0);
    bitMap.mark(1);
    bitMap.mark(2);
    // Rows 0 to 2 are marked and row 3 is not, so "c" is dropped; row 1 is null and is skipped
    // too, which leaves "a_b_".
    assertEquals("a_b_", text(Host.feed(udaf, texts("a", null, "b", "c"), bitMap)));
  }

  @Test
  public void datesAndTimestampsAsNumbers() throws Exception {
    Host.start(udaf, Type.DATE);
    Column dates = new IntColumn(1, Optional.empty(), new int[] {20240131});
    // The int value comes out unchanged as digits, followed by the same trailing underscore.
    assertEquals("20240131_", text(Host.feed(udaf, dates, null)));
    Host.start(udaf, Type.TIMESTAMP);
    // Position count 2 matches the two longs, so both values appear in row order:
    // "1700000000000_5_".
    Column stamps = new LongColumn(2, Optional.empty(), new long[] {1700000000000L, 5L});
    assertEquals("1700000000000_5_", text(Host.feed(udaf, stamps, null)));
  }

  @Test
  public void nullWhenNoRow() throws Exception {
    Host.start(udaf, Type.STRING);
    // Feeding a single null row gives null, not an empty string.
    assertNull(text(Host.feed(udaf, texts((String) null), null)));
  }

  @Test
  public void mergedPartialsGiveTheSameStringAsOneState() throws Exception {
    Host.start(udaf, Type.TEXT);
    // The middle partial comes from an empty column, so merging it must add nothing between "a_b_"
    // and "e_".
    State merged = Host.merge(udaf, Host.feed(udaf, texts("a", "b"), null),
        Host.feed(udaf, texts(), null), Host.feed(udaf, texts("e"), null));
    assertEquals(text(Host.feed(udaf, texts("a", "b", "e"), null)), text(merged));
    // Merging only an empty partial still gives null.
    assertNull(text(Host.merge(udaf, Host.feed(udaf, texts(), null))));
  }

  @Test
  public void validateRejectsOtherTypesAndTwoSeries() {
    assertThrows(UDFException.class, () -> Host.start(udaf, Type.INT32));
    // Two series are refused even when both have an accepted type.
    assertThrows(UDFException.class, () -> Host.start(udaf, Type.TEXT, Type.TEXT));
  }
}
