package com.quanolin.psoho;

/**
 * ReasonDialog's sign-and-comment result for an answer changed on a form opened for a query: it
 * is kept as the [QUERYEXECANSWERCHANGE] update of the query's field, which runs when the query
 * is completed. "[CANCEL]" keeps nothing.
 */
class QueryAnswerSignListener implements ResultCallback2 {

    final QueryRecord state;
    final String field;
    final String answer;

    QueryAnswerSignListener(QueryRecord state, String field, String answer) {
        this.state = state;
        this.field = field;
        this.answer = answer;
    }

    @Override
    public void onResult(String result) {
        if (!result.equals("[CANCEL]")) {
            AppUtils.processSignAndCommentForm(Default.appContext, state, field, answer, result, "[QUERYEXECANSWERCHANGE]");
        }
    }
}
