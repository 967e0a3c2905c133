// Natives of InspectionRules: the pole record's rules, the circumference calculator and the report.
#include "jni_support.h"

// ---- Pole Info and Notes rules ----



// ---- Report rendering (renderReports) ----
