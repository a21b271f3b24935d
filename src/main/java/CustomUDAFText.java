/*
 * Concatenates the values of one input series into a single TEXT result. createState hands out a
 * JoinState, and addInput turns each selected, non-null row into a string and appends it followed
 * by "_". outputFinal emits the buffer as UTF-8 text, or null when nothing was appended. Partial
 * states travel as the UTF-8 bytes of their buffer; deserialize stores them in value, and
 * combineState appends that string to the receiving buffer.
 */
import java.nio.charset.StandardCharsets;

import org.apache.iotdb.udf.api.State;
import org.apache.iotdb.udf.api.UDAF;
import org.apache.iotdb.udf.api.customizer.config.UDAFConfigurations;
import org.apache.iotdb.udf.api.customizer.parameter.UDFParameterValidator;
import org.apache.iotdb.udf.api.customizer.parameter.UDFParameters;
import org.apache.iotdb.udf.api.exception.UDFException;
import org.apache.iotdb.udf.api.type.Type;
import org.apache.iotdb.udf.api.utils.ResultValue;
import org.apache.tsfile.block.column.Column;
import org.apache.tsfile.utils.Binary;
import org.apache.tsfile.utils.BitMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomUDAFText implements UDAF {
  private static final Logger LOGGER = LoggerFactory.getLogger(CustomUDAFText.class);
  /**
   * Set in beforeStart from the input series; addInput only logs it and dispatches on each
   * column's own type instead.
   */
  private Type dataType;

  /**
   * The joined text lives in resultBuffer; value only receives deserialized bytes and is read by
   * neither getValue nor serialize.
   */
  static class JoinState implements State {
    StringBuffer resultBuffer;
    String value;

    @Override
    public void reset() {
      LOGGER.info("########## CustomUDAFText # JoinState # reset ############");
      // resultBuffer starts out null, so reset must run before appendValue, serialize or getValue.
      resultBuffer=new StringBuffer();
    }

    @Override
    public byte[] serialize() {
      LOGGER.info("########## CustomUDAFText # JoinState # serialize ############");
      return (resultBuffer.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void deserialize(byte[] bytes) {
      LOGGER.info("########## CustomUDAFText # JoinState # deserialize ############");
      value=new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Every value gets a trailing "_" separator, so values 10 and 20 give "10_20_".
     */
    public void appendValue(String row){
      LOGGER.info("########## CustomUDAFText # appendValue "+row);
      resultBuffer.append(row);
      resultBuffer.append("_");
    }

    public String getValue(){
      return resultBuffer.toString();
    }
  }

  @Override
  public void validate(UDFParameterValidator validator) throws UDFException {
    LOGGER.info("########## CustomUDAFText # validate ############");
    validator
            .validateInputSeriesNumber(1)
            .validateInputSeriesDataType(
                      0, new Type[] {Type.TEXT,Type.DATE,Type.TIMESTAMP,Type.STRING,Type.BLOB});
  }

  @Override
  public void beforeStart(UDFParameters parameters, UDAFConfigurations configurations) {
    LOGGER.info("########## CustomUDAFText # beforeStart ############");
    this.dataType=parameters.getDataType(0);
    LOGGER.info("### dataType="+this.dataType);
    configurations.setOutputDataType(Type.TEXT);
  }

  @Override
  public State createState() {
    LOGGER.info("########## CustomUDAFText # createState ############");
    return new JoinState();
  }

  @Override
  public void addInput(org.apache.iotdb.udf.api.State state, Column[] columns, BitMap bitMap) {
    LOGGER.info("########## CustomUDAFText # addInput ############");
    LOGGER.info("### dataType="+this.dataType.getType());
    JoinState joinState=(JoinState)state;
    // The row count comes from the last column; with a single input series that is columns[0]
    // itself.
    int count= columns[columns.length-1].getPositionCount();
    LOGGER.info("### count="+count);
    for(int i=0;i<count;i++){
      // A row is used only when the bitmap is absent or marks it and the input cell is not null.
      if ((bitMap == null || bitMap.isMarked(i)) && !columns[0].isNull(i)) {
        LOGGER.info("columns[0].getDataType()=" + columns[0].getDataType());
        switch (columns[0].getDataType()) {
          case INT64:
          case TIMESTAMP:
            LOGGER.info("----timestamp----"+columns[0].getLong(i)+"");
            // Integer-backed types become decimal text: a TIMESTAMP of 1000 appends "1000_", and a
            // DATE is appended as its raw int.
            joinState.appendValue(columns[0].getLong(i)+"");
            break;
          case INT32:
          case DATE:
            LOGGER.info("----date----"+columns[0].getInt(i)+"");
            joinState.appendValue(columns[0].getInt(i)+"");
            break;
          case STRING:
          case BLOB:
          case TEXT:
            joinState.appendValue(columns[0].getBinary(i).getStringValue(StandardCharsets.UTF_8));
            break;
          // Any other type is logged and its row skipped, so the call does not fail on it.
          default:
            LOGGER.error("bad data type "+columns[0].getDataType());
        }

      }
    }

    LOGGER.info("### state="+joinState.getValue());
  }

  @Override
  public void combineState(org.apache.iotdb.udf.api.State state, org.apache.iotdb.udf.api.State rhs) {
    LOGGER.info("########## CustomUDAFText # combineState ############");
    JoinState joinState=(JoinState)state;
    JoinState joinRhs=(JoinState)rhs;
    // Reads rhs.value, which only deserialize sets; the buffer of rhs is not used here.
    joinState.resultBuffer.append(joinRhs.value);
  }

  @Override
  public void outputFinal(org.apache.iotdb.udf.api.State state, ResultValue resultValue) {
    LOGGER.info("########## CustomUDAFText # outputFinal ############");
    JoinState joinState=(JoinState)state;
    // An empty buffer means no row was appended, so the result is null rather than an empty
    // string.
    if(joinState.getValue()!=null&&!joinState.getValue().isEmpty())
      resultValue.setBinary(new Binary(joinState.getValue(),StandardCharsets.UTF_8));
    else
      resultValue.setNull();
  }
}
