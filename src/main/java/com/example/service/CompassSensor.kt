package com.example.service

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Surface
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Heading, tilt and air pressure from the device sensors. Orientation comes from the rotation
 * vector, or from accelerometer plus magnetometer on devices without one. Angles are in degrees,
 * azimuth within 0..360; pressure is in hPa and stays 0 when there is no barometer.
 */
class CompassSensor(context: Context) : SensorEventListener {

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val rotationVectorSensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    private val accelerometer: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val magnetometer: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
    private val pressureSensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE)

    private val _azimuthFlow = MutableStateFlow(0f)
    val azimuthFlow: StateFlow<Float> = _azimuthFlow.asStateFlow()

    private val _pitchFlow = MutableStateFlow(0f)
    val pitchFlow: StateFlow<Float> = _pitchFlow.asStateFlow()

    private val _rollFlow = MutableStateFlow(0f)
    val rollFlow: StateFlow<Float> = _rollFlow.asStateFlow()

    private val _pressureFlow = MutableStateFlow(0f)
    val pressureFlow: StateFlow<Float> = _pressureFlow.asStateFlow()

    private var isListening = false
    @Volatile
    private var displayRotation = Surface.ROTATION_0

    private val rotationMatrix = FloatArray(9)
    private val remappedMatrix = FloatArray(9)
    private val orientation = FloatArray(3)
    private val gravity = FloatArray(3)
    private val geomagnetic = FloatArray(3)
    private var hasGravity = false
    private var hasGeomagnetic = false

    /**
     * The ViewModel calls this from init and again from startTracking, so a second call must not
     * register the listener twice.
     */
    fun startListening() {
        if (isListening) return
        isListening = true
        if (rotationVectorSensor != null) {
            sensorManager.registerListener(this, rotationVectorSensor, SensorManager.SENSOR_DELAY_UI)
        } else {
            accelerometer?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
            magnetometer?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
        }
        pressureSensor?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
    }

    fun stopListening() {
        if (!isListening) return
        sensorManager.unregisterListener(this)
        isListening = false
        hasGravity = false
        hasGeomagnetic = false
    }

    /**
     * rotation is one of the Surface.ROTATION_* values of the current display, so the heading
     * follows the screen rather than the device's natural orientation.
     */
    fun updateDisplayRotation(rotation: Int) {
        displayRotation = rotation
    }

    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_ROTATION_VECTOR -> {
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
                publishOrientation()
            }
            Sensor.TYPE_ACCELEROMETER -> {
                System.arraycopy(event.values, 0, gravity, 0, 3)
                hasGravity = true
                publishFromGravityAndField()
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                System.arraycopy(event.values, 0, geomagnetic, 0, 3)
                hasGeomagnetic = true
                publishFromGravityAndField()
            }
            Sensor.TYPE_PRESSURE -> _pressureFlow.value = event.values[0]
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit

    private fun publishFromGravityAndField() {
        // Both vectors are needed; getRotationMatrix also fails in free fall or near a magnet.
        if (!hasGravity || !hasGeomagnetic) return
        if (SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)) {
            publishOrientation()
        }
    }

    private fun publishOrientation() {
        val (axisX, axisY) = when (displayRotation) {
            Surface.ROTATION_90 -> SensorManager.AXIS_Y to SensorManager.AXIS_MINUS_X
            Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_X to SensorManager.AXIS_MINUS_Y
            Surface.ROTATION_270 -> SensorManager.AXIS_MINUS_Y to SensorManager.AXIS_X
            else -> SensorManager.AXIS_X to SensorManager.AXIS_Y
        }
        SensorManager.remapCoordinateSystem(rotationMatrix, axisX, axisY, remappedMatrix)
        SensorManager.getOrientation(remappedMatrix, orientation)

        _azimuthFlow.value = (Math.toDegrees(orientation[0].toDouble()).toFloat() + 360f) % 360f
        _pitchFlow.value = Math.toDegrees(orientation[1].toDouble()).toFloat()
        _rollFlow.value = Math.toDegrees(orientation[2].toDouble()).toFloat()
    }
}
