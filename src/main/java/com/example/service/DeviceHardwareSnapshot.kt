package com.example.service

// Immutable hardware snapshot
data class DeviceHardwareSnapshot(
    val deviceModel:        String,
    val deviceManufacturer: String,
    val deviceBrand:        String,
    val deviceBoard:        String,
    val deviceHardware:     String,
    val osVersion:          String,
    val cpuAbi:             String,
    val cpuCores:           Int,
    val batteryPercent:     Int,
    val batteryStatus:      String,
    val batteryTempC:       Float,
    val totalRamMb:         Long,
    val availableRamMb:     Long,
    val cameraLens:         String,
    val cameraResolution:   String,
    val cameraFocalLength:  String,
    val cameraAperture:     String,
)
