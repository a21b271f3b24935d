package com.zalratec.udaf.test;

import java.util.Arrays;
import java.util.Collections;

import org.apache.iotdb.udf.api.State;
import org.apache.iotdb.udf.api.UDAF;
import org.apache.iotdb.udf.api.customizer.config.UDAFConfigurations;
import org.apache.iotdb.udf.api.customizer.parameter.UDFParameterValidator;
import org.apache.iotdb.udf.api.customizer.parameter.UDFParameters;
import org.apache.iotdb.udf.api.type.Type;
import org.apache.iotdb.udf.api.utils.ResultValue;
import org.apache.tsfile.block.column.Column;
import org.apache.tsfile.block.column.ColumnBuilder;
import org.apache.tsfile.read.common.block.column.TimeColumn;
import org.apache.tsfile.utils.BitMap;

/** Test helper: calls a UDAF in the order and form the IoTDB host does. */
public final class Host {
  /** validate, then beforeStart, over one series per given type. */
  public static void start(UDAF udaf, Type... types) throws Exception {
    UDFParameters parameters = new UDFParameters(
        Collections.nCopies(types.length, "root.sg.d1.s1"), Arrays.asList(types), Collections.emptyMap());
    udaf.validate(new UDFParameterValidator(parameters));
    udaf.beforeStart(parameters, new UDAFConfigurations());
  }

  /** A reset state fed one block: the value column, then the time column, which the host puts last. */
  public static State feed(UDAF udaf, Column values, BitMap bitMap) {
    State state = udaf.createState();
    state.reset();
    long[] times = new long[values.getPositionCount()];
    udaf.addInput(state, new Column[] {values, new TimeColumn(times.length, times)}, bitMap);
    return state;
  }

  /** GROUP BY LEVEL: each partial is serialized, deserialized into a new state and combined into a reset one. */
  public static State merge(UDAF udaf, State... partials) {
    State result = udaf.createState();
    result.reset();
    for (State partial : partials) {
      State rhs = udaf.createState();
      rhs.deserialize(partial.serialize());
      udaf.combineState(result, rhs);
    }
    return result;
  }

  /** outputFinal into the builder; the built value, or null for a null result. */
  public static Object output(UDAF udaf, State state, ColumnBuilder builder) {
    udaf.outputFinal(state, new ResultValue(builder));
    Column column = builder.build();
    return column.isNull(0) ? null : column.getObject(0);
  }
}
