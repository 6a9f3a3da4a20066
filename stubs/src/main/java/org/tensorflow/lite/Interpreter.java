/*
 * Stand-in for TensorFlow Lite's Interpreter: the Android build's native code loads on Android only.
 * It holds just the members that Classifier calls and hands the inference on to the JavaCPP build of
 * TensorFlow Lite (org.bytedeco:tensorflow-lite), which runs the same model file on the JVM.
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.FloatPointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.tensorflowlite.BuiltinOpResolver;
import org.bytedeco.tensorflowlite.FlatBufferModel;
import org.bytedeco.tensorflowlite.InterpreterBuilder;

public class Interpreter {

    // All kept in fields: TensorFlow Lite reads the model in place, and a collected pointer frees it.
    private final ByteBuffer modelBuffer;
    private final BytePointer modelBytes;
    private final FlatBufferModel model;
    private final BuiltinOpResolver resolver = new BuiltinOpResolver();
    private final org.bytedeco.tensorflowlite.Interpreter interpreter = new org.bytedeco.tensorflowlite.Interpreter((Pointer) null);

    public Interpreter(ByteBuffer modelBuffer) {
        this.modelBuffer = modelBuffer;
        modelBytes = new BytePointer(modelBuffer);
        model = FlatBufferModel.VerifyAndBuildFromBuffer(modelBytes, modelBuffer.capacity());
        new InterpreterBuilder(model, resolver).apply(interpreter);
        interpreter.AllocateTensors();
    }

    /**
     * Reads the whole input buffer, whatever its position, and fills each row of the float[][]
     * output from output tensor 0.
     */
    public void run(Object input, Object output) {
        ByteBuffer source = ((ByteBuffer) input).duplicate();
        source.clear();
        interpreter.input_tensor(0).data().raw().capacity(source.capacity()).asBuffer().put(source);
        interpreter.Invoke();
        FloatPointer scores = interpreter.typed_output_tensor_float(0);
        float[][] rows = (float[][]) output;
        for (int i = 0; i < rows.length; i++) {
            scores.position((long) i * rows[i].length).get(rows[i]);
        }
    }
}
