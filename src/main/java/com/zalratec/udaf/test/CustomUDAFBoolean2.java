/*
 * Computes the logical AND of a BOOLEAN series and returns null when no non-null row was seen.
 * AndState keeps the running AND, starting at true, and a count of the rows folded in. addInput
 * checks the recorded input type and passes rows to addBooleanInput. combineState merges two
 * partial states by ANDing values and summing counts, and outputFinal uses the count to choose
 * between the value and null. States are exchanged as 12 fixed bytes.
 */
package com.zalratec.udaf.test;

import java.nio.ByteBuffer;

import org.apache.iotdb.udf.api.State;
import org.apache.iotdb.udf.api.UDAF;
import org.apache.iotdb.udf.api.customizer.config.UDAFConfigurations;
import org.apache.iotdb.udf.api.customizer.parameter.UDFParameterValidator;
import org.apache.iotdb.udf.api.customizer.parameter.UDFParameters;
import org.apache.iotdb.udf.api.exception.UDFException;
import org.apache.iotdb.udf.api.type.Type;
import org.apache.iotdb.udf.api.utils.ResultValue;
import org.apache.tsfile.block.column.Column;
import org.apache.tsfile.utils.BitMap;
import org.apache.tsfile.write.UnSupportedDataTypeException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomUDAFBoolean2 implements UDAF {
  private static final Logger LOGGER = LoggerFactory.getLogger(CustomUDAFBoolean2.class);
  /**
   * Set from the first input series in beforeStart; addInput rejects any type other than BOOLEAN.
   */
  private Type dataType;

  static class AndState implements State {
    Boolean value;
    long count;

    @Override
    public void reset() {
      LOGGER.info("########## CustomUDAFBoolean # AndState # reset ############");
      // true is the identity for AND, so an untouched state leaves a combined result unchanged.
      value=true;
      count=0L;
    }

    @Override
    public byte[] serialize() {
      LOGGER.info("########## CustomUDAFBoolean # AndState # serialize ############");
      // Writes 12 bytes: an int, 0 or 1, then count as a long.
      return (ByteBuffer.allocate(12).putInt(value?1:0).putLong(count).array());
    }

    @Override
    public void deserialize(byte[] bytes) {
      LOGGER.info("########## CustomUDAFBoolean # AndState # deserialize ############");
      // Needs at least 12 bytes. ByteBuffer reads them big-endian, matching serialize.
      ByteBuffer buffer = ByteBuffer.wrap(bytes);
      // Any non-zero int reads back as true.
      this.value=buffer.getInt()!=0;
      this.count=buffer.getLong();
    }
  }

  @Override
  public void validate(UDFParameterValidator validator) throws UDFException {
    LOGGER.info("########## CustomUDAFBoolean # validate ############");
    validator
            .validateInputSeriesNumber(1)
            .validateInputSeriesDataType(
                      0, Type.BOOLEAN);
  }

  @Override
  public void beforeStart(UDFParameters parameters, UDAFConfigurations configurations) {
    LOGGER.info("########## CustomUDAFBoolean # beforeStart ############");
    this.dataType=parameters.getDataType(0);
    configurations.setOutputDataType(Type.BOOLEAN);
  }

  @Override
  public State createState() {
    LOGGER.info("########## CustomUDAFBoolean # createState ############");
    return new AndState();
  }

  @Override
  public void addInput(org.apache.iotdb.udf.api.State state, Column[] columns, BitMap bitMap) {
    LOGGER.info("########## CustomUDAFBoolean # addInput ############");
    AndState andState=(AndState)state;
    // validate already limits input to BOOLEAN, so the throw below is reached only if dataType
    // holds some other type.
    switch (dataType) {
      case BOOLEAN:
        addBooleanInput(andState,columns,bitMap);
        return;
      default:
        break;
    }
    throw new UnSupportedDataTypeException(
            String.format("Unsupported data type in aggregation function : %s", dataType));
  }

  @Override
  public void combineState(org.apache.iotdb.udf.api.State state, org.apache.iotdb.udf.api.State rhs) {
    LOGGER.info("########## CustomUDAFBoolean # combineState ############");
    AndState andState=(AndState)state;
    AndState andRhs=(AndState)rhs;
    andState.count += andRhs.count;
    // For example, states (true, 3) and (false, 2) merge to (false, 5).
    andState.value = andState.value & andRhs.value;
  }

  @Override
  public void outputFinal(org.apache.iotdb.udf.api.State state, ResultValue resultValue) {
    LOGGER.info("########## CustomUDAFBoolean # outputFinal ############");
    AndState andState=(AndState)state;
    // count, not value, separates an empty input from an all-true one: a fresh state holds true
    // with count 0 and yields null.
    if(andState.count!=0)
      resultValue.setBoolean(andState.value);
    else
      resultValue.setNull();
  }

  private void addBooleanInput(AndState state, Column[] columns, BitMap bitMap) {
    // The row count is taken from the last column, which here is the single input column.
    int count=columns[columns.length-1].getPositionCount();
    for(int i=0;i<count;i++){
      if ((bitMap == null || bitMap.isMarked(i)) && !columns[0].isNull(i)) {
        state.count++;
        // Once false, value stays false for the remaining rows; rows true, null, false give false
        // with count 2.
        state.value=state.value& columns[0].getBoolean(i);
      }
    }
  }
}
