// Natives of DraftStore: the flat inspections table.
#include "jni_support.h"
