/*
 * The values given to ZaldaDorAdapter.onStatusChange.
 */
package com.zaldador.ru01;

public enum ZaldaDorStatus {
    ijsDetecting,
    ijsUnRecognized,
    ijsRecognized,
    ijsPlugout,
}
