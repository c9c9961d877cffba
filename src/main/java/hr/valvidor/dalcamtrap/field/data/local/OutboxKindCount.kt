package hr.valvidor.dalcamtrap.field.data.local

// number of outbox entries of one kind
data class OutboxKindCount(val kind: String, val cnt: Int)
