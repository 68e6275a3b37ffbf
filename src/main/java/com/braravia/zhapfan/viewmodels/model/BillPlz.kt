package com.braravia.zhapfan.viewmodels.model

/**
 * Online banking bill returned by the payment request: the page to open and the id used to check
 * the payment status.
 */
class BillPlz(
    var billplz_url: String = "",
    var billplz_bill_id: String = ""
)
